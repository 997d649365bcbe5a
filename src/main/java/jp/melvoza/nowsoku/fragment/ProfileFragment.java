/*
 * Builds a profile and settings screen whose layout depends on the login state, which is read once
 * when the view is created. Logged out, it offers contact, terms and login. Logged in, it offers
 * notice, contact, terms, Twitter, logout and a notification toggle. Clicks are routed by view id
 * in onClick, mostly to HomeActivity dialogs and actions. The toggle starts from MelvozaGcmLogic's
 * current state, and changes to it are written back through setEnable.
 */
package jp.melvoza.nowsoku.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import jp.melvoza.nowsoku.R;
import jp.melvoza.nowsoku.actionbar.ActionBar;
import jp.melvoza.nowsoku.activity.HelpActivity;
import jp.melvoza.nowsoku.activity.HomeActivity;
import jp.melvoza.nowsoku.logic.MelvozaGcmLogic;
import jp.melvoza.nowsoku.logic.UserLogic;
import jp.melvoza.nowsoku.tab.TabFragmentInterface;
import jp.melvoza.nowsoku.tracking.MelvozaPatriotTracker;
import jp.melvoza.nowsoku.utils.DLog;

public class ProfileFragment extends Fragment implements View.OnClickListener,
		TabFragmentInterface, CompoundButton.OnCheckedChangeListener {
	public static final String	TAG			= ProfileFragment.class.getSimpleName();
	public static final boolean	DEBUG		= false;
	
	/**
	 * Assigned in both layout branches, so onTabSelected can use it once the view exists.
	 */
	private ActionBar mActionBar;

	public static ProfileFragment newInstance() {
		return new ProfileFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView;
		// The login state is checked only here. Logging in or out does not swap the layout until
		// the view is created again.
		if (!UserLogic.getInstance(getActivity()).isLogin()) {
			// 未ログイン
			rootView = inflater.inflate(R.layout.fragment_profile_logout,
					container, false);
			mActionBar = new ActionBar(getActivity(), rootView);
			// The notice button is hidden when logged out, and its click listener is registered
			// only in the logged-in branch.
			mActionBar.setBtnNoticeInvisible();
			mActionBar.setBtnBackVisible();
			rootView.findViewById(R.id.profile_other_contact).setOnClickListener(this);
			rootView.findViewById(R.id.profile_other_terms).setOnClickListener(this);
			rootView.findViewById(R.id.profile_other_login).setOnClickListener(this);
		} else {
			// ログイン済
			rootView = inflater.inflate(R.layout.fragment_profile, container,
					false);
			mActionBar = new ActionBar(getActivity(), rootView);
			mActionBar.setBtnBackVisible();
			rootView.findViewById(R.id.actionbar_notice).setOnClickListener(this);
			rootView.findViewById(R.id.profile_other_contact).setOnClickListener(this);
			rootView.findViewById(R.id.profile_other_terms).setOnClickListener(this);
			rootView.findViewById(R.id.profile_other_twitter).setOnClickListener(this);
			rootView.findViewById(R.id.profile_other_logout).setOnClickListener(this);
			// ON/OFFトグル
			ToggleButton btnNotice = (ToggleButton) rootView.findViewById(R.id.profile_setting_notice_btn);
			// The initial state is set before the listener is attached, so this setChecked does
			// not fire onCheckedChanged and write the same value back.
			btnNotice.setChecked(MelvozaGcmLogic.getInstance(getActivity()).isEnable());
			btnNotice.setOnCheckedChangeListener(this);
			
		}
		return rootView;
	}

	@Override
	public void onClick(View v) {
		// Only ids registered in the current layout branch can arrive here. For example,
		// profile_other_login only exists when logged out, and profile_other_logout only when
		// logged in.
		switch (v.getId()) {
			case R.id.profile_other_contact:
				{
				    Intent intent = new Intent(getActivity(), HelpActivity.class);
                    startActivity(intent);
                    // The contact view is tracked after HelpActivity is started.
                    MelvozaPatriotTracker.trackView("nowsoku://config/contact");
                }
				break;
            case R.id.profile_other_terms:
                ((HomeActivity) getActivity()).startWebActivity("http://help.example/rules/");
                break;
			case R.id.profile_other_twitter:
				((HomeActivity) getActivity()).twitterAuthorize();
				break;
			case R.id.profile_other_logout:
				((HomeActivity) getActivity()).showLogoutDialog();
				break;
			case R.id.profile_other_login:
				((HomeActivity) getActivity()).showLoginDialog();
				break;
			case R.id.actionbar_notice:
				((HomeActivity) getActivity()).showNoticeDialog();
				break;
			default:
				DLog.critical(TAG, "unknown button : %d", v.getId());
		}
	}

	@Override
	public void onTabSelected() {
		DLog.d(TAG, "onTabSelected");
		mActionBar.refreshNotice();
		MelvozaPatriotTracker.trackView("nowsoku://config");
	}

	/**
	 * 通知設定を変更
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only the notification toggle is registered for this callback. Any other id is logged and
		// ignored.
		switch (buttonView.getId()) {
			case R.id.profile_setting_notice_btn:
				MelvozaGcmLogic.getInstance(getActivity())
						.setEnable(isChecked, null);
				break;
			default:
				DLog.critical(TAG, "unknown button : %d", buttonView.getId());
		}

	}
}
