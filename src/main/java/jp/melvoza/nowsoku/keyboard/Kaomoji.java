/*
 * Builds the kaomoji picker keypad on top of AbstractEmojiParts, using text buttons instead of
 * images. setEmojiKeypad maps the selected category to an asset name. setKaomojiListView then
 * loads either that name's short and long CSV files from assets or, for the history tab, the
 * stored history through KaomojiUtility. Short entries are laid out three per row with any
 * leftovers widened, long entries one per full-width row, and every button shares the caller's
 * kaomoji listener. Widths are given in dp and converted using the display density captured in the
 * constructor.
 */
package jp.melvoza.nowsoku.keyboard;

import android.app.Activity;
import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.melvoza.nowsoku.R;

import org.apache.commons.io.IOUtils;

/**
 * Class of Kaomoji
 *
 */
public class Kaomoji extends AbstractEmojiParts {

	/**
	 * Width in dp of each button in a full row of three; convertSize turns it into pixels.
	 */
	private static final int WIDTH_BUTTON_KAOMOJI = 100;
	/**
	 * Asset base names; setKaomojiListView appends .csv and _long.csv to each one. The history
	 * name is only compared and is never opened as a file.
	 */
	private final static String KAOMOJI_CATEGORY_LAUGH = "kaomoji_laugh";
	private final static String KAOMOJI_CATEGORY_ANGER = "kaomoji_anger";
	private final static String KAOMOJI_CATEGORY_SAD = "kaomoji_sad";
	private final static String KAOMOJI_CATEGORY_WONDER = "kaomoji_wonder";
	private final static String KAOMOJI_CATEGORY_OTHER = "kaomoji_other";
	private final static String KAOMOJI_CATEGORY_HISTORY = "kaomoji_history";
	private static final String TAG = Kaomoji.class.getSimpleName();


	private final AssetManager mAssetManager;

	// Metrics
	private final DisplayMetrics mDisplayMetrics;

	// Listener
	private final View.OnClickListener mBtnListener;

	/**
	 * Latest history list read by setKaomojiHistoryList, replaced on every visit to the history
	 * tab.
	 */
	private List<String> mKaomojiList;

	/**
	 * Constructor
	 *
	 * @param context Activity
	 * @param btnKaomojiListener Kaomoji button
	 * @param btnKeyBoardListener Keyboard button
	 * @param btnKeyDeleteListener Keyboard-Delete button
	 */
	public Kaomoji(Activity context,
			View.OnClickListener btnKaomojiListener,
			View.OnClickListener btnKeyBoardListener,
			View.OnClickListener btnKeyDeleteListener) {
		super(context, btnKeyBoardListener, btnKeyDeleteListener);
		mAssetManager = context.getResources().getAssets();
		mDisplayMetrics = new DisplayMetrics();
		// Metrics are captured once here, and convertSize uses this density for all later widths.
		context.getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
		mBtnListener = btnKaomojiListener;
		setTrackingPageId("nowsoku://post/picture_draw/kaomoji");
	}

	@Override
	protected List<Integer> getBtnCategoryOnImage(){
		return Arrays.asList(R.drawable.kaomoji_tub_1_on,
				R.drawable.kaomoji_tub_2_on,
				R.drawable.kaomoji_tub_3_on,
				R.drawable.kaomoji_tub_4_on,
				R.drawable.kaomoji_tub_5_on,
				R.drawable.kaomoji_tub_6_on);
	}

	@Override
	protected List<Integer> getBtnCategoryOffImage(){
		return Arrays.asList(R.drawable.kaomoji_tub_1,
				R.drawable.kaomoji_tub_2,
				R.drawable.kaomoji_tub_3,
				R.drawable.kaomoji_tub_4,
				R.drawable.kaomoji_tub_5,
				R.drawable.kaomoji_tub_6);
	}

	@Override
	public PopupWindow createPopUpWindow() {
		return createPopUpWindow(Arrays.asList(R.layout.components_kaomoji, R.id.scr_kaomoji, R.id.btn_keyboard,
				R.id.btn_kaomoji_category1, R.id.btn_kaomoji_category2,
				R.id.btn_kaomoji_category3, R.id.btn_kaomoji_category4,
				R.id.btn_kaomoji_category5, R.id.btn_kaomoji_history, R.id.btn_keyboard_delete));
	}

	@Override
    protected void setEmojiKeypad() {
		LinearLayout lytKaomojiVertical = (LinearLayout) findViewById(R.id.kaomoji_layout);
		lytKaomojiVertical.removeAllViews();

		final String nowCategory;

		// CATEGORY1 to CATEGORY5 select asset files, and CATEGORY6 selects the database-backed
		// history. Any other value throws.
		switch (getCategory()) {
			case CATEGORY1:
				nowCategory = KAOMOJI_CATEGORY_LAUGH;
				break;
			case CATEGORY2:
				nowCategory = KAOMOJI_CATEGORY_ANGER;
				break;
			case CATEGORY3:
				nowCategory = KAOMOJI_CATEGORY_SAD;
				break;
			case CATEGORY4:
				nowCategory = KAOMOJI_CATEGORY_WONDER;
				break;
			case CATEGORY5:
				nowCategory = KAOMOJI_CATEGORY_OTHER;
				break;
			case CATEGORY6:
				nowCategory = KAOMOJI_CATEGORY_HISTORY;
				break;
			default:
				throw new IllegalStateException();
		}

		setKaomojiListView(nowCategory);
    }

	/**
	 * Splits on every comma and drops the first and last character of each field. For example,
	 * "(^_^)","(T_T)" yields (^_^) and (T_T). Null input returns null, which setKaomojiListView
	 * treats as no rows. The result is a fixed-size list backed by the array.
	 */
	public static List<String> getKaomojiList(String kaomojiCsvData){
		List<String> kaomojiList = null;
		if(kaomojiCsvData != null){
    		// CSV
    		String[] kaomojiCsvDataArr = kaomojiCsvData.split(",");
    		for(int i=0;i < kaomojiCsvDataArr.length;i++){
    			kaomojiCsvDataArr[i] = kaomojiCsvDataArr[i].substring(1,kaomojiCsvDataArr[i].length()-1);
    		}
    		kaomojiList = Arrays.asList(kaomojiCsvDataArr);
		}
		return kaomojiList;
	}

	/**
	 * Create Kaomoji list List
	 *
	 * @param fileName File name
	 */
	private void setKaomojiListView(String fileName) {
		LinearLayout lytKaomojiVertical = (LinearLayout) findViewById(R.id.kaomoji_layout);
		lytKaomojiVertical.removeAllViews();

		List<String> tmpKaomojiList = null;
		List<String> tmpKaomojiLongList = null;
		// History comes from the database and has no long list, so only the three-per-row block
		// runs for it.
		if (KAOMOJI_CATEGORY_HISTORY.equals(fileName)) {
			// 履歴
			setKaomojiHistoryList();

			tmpKaomojiList = mKaomojiList;

		} else {
        	try {
    	        // Both files are read before either is parsed, so an IOException on either one
    	        // leaves both lists null and the tab shows no buttons.
    	        InputStream is = mAssetManager.open(fileName + ".csv");
    	        String kaomojiCsvData = IOUtils.toString(is);
    	        IOUtils.closeQuietly(is);

    	        is = mAssetManager.open(fileName + "_long.csv");
    	        String kaomojiLongCsvData = IOUtils.toString(is);
    	        IOUtils.closeQuietly(is);

    	        tmpKaomojiList = getKaomojiList(kaomojiCsvData);

    	        tmpKaomojiLongList = getKaomojiList(kaomojiLongCsvData);

	        } catch (IOException e) {
	            e.printStackTrace();
	        }
		}

		if (tmpKaomojiList != null) {
			// Example with 8 entries: 8 / 3 gives 2 full rows covering indices 0 to 5, counter
			// ends at 6, and the remainder of 2 places indices 6 and 7.
			int remainder = tmpKaomojiList.size() % 3;

			int counter = 0;
			for (int i = 0; i < tmpKaomojiList.size() / 3; i++) {
				// Horizontal
				LinearLayout lytTmp = getKaomojiSingleLayout();
		   		lytTmp.setOrientation(LinearLayout.HORIZONTAL);
		   		for(int j=counter;j < counter + 3;j++){
		   			lytTmp = setKaomojiSingleButton(lytTmp, tmpKaomojiList, j, convertSize(WIDTH_BUTTON_KAOMOJI));
		   		}
		   		lytKaomojiVertical.addView(lytTmp);
		   		counter += 3;
			}

			// A single leftover takes the whole row, while two leftovers share a row at 200 dp
			// each.
			if (remainder == 1) {
				LinearLayout lytTmp = getKaomojiSingleLayout();
				lytTmp = setKaomojiSingleButton(lytTmp, tmpKaomojiList, counter, LinearLayout.LayoutParams.MATCH_PARENT);
		   		lytKaomojiVertical.addView(lytTmp);
			} else if (remainder == 2) {
				LinearLayout lytTmp = getKaomojiSingleLayout();
		   		lytTmp.setOrientation(LinearLayout.HORIZONTAL);
		   		for(int j=counter;j < counter + 2;j++){
		   			lytTmp = setKaomojiSingleButton(lytTmp, tmpKaomojiList, j, convertSize(200));
		   		}
		   		lytKaomojiVertical.addView(lytTmp);
			}
		}

		if (tmpKaomojiLongList != null) {
			// Each long entry gets its own full-width row below the short ones, in file order.
			for (int i = 0; i < tmpKaomojiLongList.size(); i++) {
				// Horizontal
				LinearLayout lytTmp = getKaomojiSingleLayout();
	    		lytTmp = setKaomojiSingleButton(lytTmp, tmpKaomojiLongList, i, LinearLayout.LayoutParams.MATCH_PARENT);
		   		lytKaomojiVertical.addView(lytTmp);
			}
		}

		scrollFrameToTop();
	}


	private LinearLayout getKaomojiSingleLayout(){
		LinearLayout lytTmp = new LinearLayout(getActivity());
		lytTmp.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
	    lytTmp.setGravity(Gravity.CENTER);
	    return lytTmp;
	}

	/**
	 * Adds one single-line, end-ellipsized button for kaomojiList[position] to lytTmp and returns
	 * that same layout. width is either pixels or a LayoutParams constant such as MATCH_PARENT.
	 */
	private LinearLayout setKaomojiSingleButton(LinearLayout lytTmp, List<String> kaomojiList, int position,
			int width){
		Button button = new Button(getActivity());
		button.setText(kaomojiList.get(position));
		button.setBackgroundResource(R.drawable.btn_color_selector3);
		button.setOnClickListener(mBtnListener);
		LinearLayout.LayoutParams lParam = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
		lParam.setMargins(1, 1, 1, 1);
		button.setLayoutParams(lParam);
		button.setEllipsize(TextUtils.TruncateAt.END);
		button.setSingleLine(true);
		lytTmp.addView(button);
		return lytTmp;
	}

	/**
	 * Set kaomoji history
	 */
	private void setKaomojiHistoryList() {

		// Any failure reading history becomes an empty list, so the history tab renders with no
		// buttons.
		try {
			mKaomojiList = KaomojiUtility.getHistoryList(getActivity());

		} catch (Exception e) {
			mKaomojiList = Collections.emptyList();
		}
	}

	/**
	 * Get Size
	 *
	 * @param dp dp
	 * @return Size
	 */
	private int convertSize(int dp){
		// Rounds dp times density to the nearest pixel. For example, 100 dp at density 2.625 gives
		// 262.5 + 0.5 = 263 px.
		return (int)(dp * mDisplayMetrics.density + 0.5f);
	}
}
