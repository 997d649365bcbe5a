/*
 * Presents the two battle words of a NetaDto as tappable styled text in a translucent dialog with
 * no title. newInstance parcels the NetaDto into the arguments, onCreate reads it into mNeta, and
 * onCreateView renders both words. Tapping a word passes it and the NetaDto to the Activity's
 * postBattle and closes the dialog, while the close view only closes it.
 */
package jp.melvoza.nowsoku.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.melvoza.nowsoku.R;
import jp.melvoza.nowsoku.activity.AbstractFragmentActivity;
import jp.melvoza.nowsoku.dto.NetaDto;

/**
 * バトル機能のワード選択ダイアログ
 */
public class BattleDialogFragment extends DialogFragment implements View.OnClickListener {

	private static final String
		TAG = BattleDialogFragment.class.getSimpleName(),
		ARG_NETADTO = "netaDto";
	private NetaDto mNeta;

	public static BattleDialogFragment newInstance(NetaDto netaDto) {
		BattleDialogFragment frag = new BattleDialogFragment();
		Bundle args = new Bundle();
		args.putParcelable(ARG_NETADTO, netaDto);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must run before the view is created so the style applies to the dialog window.
		setStyle(STYLE_NO_TITLE, android.R.style.Theme_Translucent);

		// Read back from the arguments, so the NetaDto is available again after the fragment is
		// recreated.
		mNeta = getArguments().getParcelable(ARG_NETADTO);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_battle, container, false);
		TextView txtOne = (TextView) v.findViewById(R.id.dialog_battle_one_text);
		TextView txtTwo = (TextView) v.findViewById(R.id.dialog_battle_two_text);
		txtOne.setText(makeWordString(mNeta.paramsBattleWord1()));
		txtTwo.setText(makeWordString(mNeta.paramsBattleWord2()));
		v.findViewById(R.id.dialog_battle_one_text).setOnClickListener(this);
		v.findViewById(R.id.dialog_battle_two_text).setOnClickListener(this);
		v.findViewById(R.id.dialog_battle_close).setOnClickListener(this);
		return v;
	}

	/**
	 * Builds the word followed by the tweet label, each with its own text appearance. For a
	 * 3-character word and a 5-character label, the word span covers 0 to 3 and the label span
	 * covers 3 to 8. Exclusive bounds keep any text inserted at either edge outside both spans.
	 */
	private CharSequence makeWordString(String word) {
		SpannableStringBuilder sb = new SpannableStringBuilder();

		sb.append(word);
		TextAppearanceSpan spanWord = new TextAppearanceSpan(getActivity(), R.style.txt_battle_word);
		sb.setSpan(spanWord, 0, word.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		String tweet = getString(R.string.dialog_battle_tweet);
		sb.append(tweet);
		TextAppearanceSpan spanTweet = new TextAppearanceSpan(getActivity(), R.style.txt_battle_tweet);
		sb.setSpan(spanTweet, word.length(), sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		return sb;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.dialog_battle_one_text:
			case R.id.dialog_battle_two_text:
				onClickText(v);
				break;
			case R.id.dialog_battle_close:
				dismiss();
				break;
			default:
				Log.e(TAG, "invalid view = " + v.getId());
				break;
		}
	}

	private void onClickText(View v) {
		final String word;
		// The id of the tapped view decides which of the two words is sent.
		if (v.getId() == R.id.dialog_battle_one_text) {
			word = mNeta.paramsBattleWord1();
		} else {
			word = mNeta.paramsBattleWord2();
		}
		Activity activity = getActivity();
		// Nothing is posted unless the host is an AbstractFragmentActivity, but the dialog still
		// closes.
		if (activity instanceof AbstractFragmentActivity) {
			((AbstractFragmentActivity)activity).postBattle(word, mNeta);
		}
		dismiss();
	}

}
