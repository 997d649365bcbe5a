/*
 * Builds the emoji picker keypad on top of AbstractEmojiParts. The constructor loads fourteen
 * resource TypedArrays. When setEmojiKeypad runs, it lays out the selected category's pair of
 * arrays as a seven-column grid of image buttons, all wired to the caller's emoji listener.
 * Category tab images and popup layout ids are supplied through overrides. getUrl and getDrawable
 * read the flat emoji arrays by index. destroy recycles every array and must come last, because
 * none of these reads may run after it.
 */
package jp.melvoza.nowsoku.keyboard;

import android.app.Activity;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import java.util.Arrays;
import java.util.List;

import jp.melvoza.nowsoku.R;

/**
 * Class of Emoji
 *
 */
public class Emoji extends AbstractEmojiParts {

	private static final String TAG = Emoji.class.getSimpleName();

	// Listener
	private final View.OnClickListener mBtnListener;

	// Emoji
	private TypedArray mEmojiRes;
	/**
	 * String array read by getUrl at the caller's index.
	 */
	private TypedArray mEmojiUrl;
	/**
	 * Per-category int arrays whose values become button view ids. Each entry pairs by position
	 * with the same entry of the matching mEmojiCategoryResN drawable array.
	 */
	private TypedArray mEmojiCategory1;

	private TypedArray mEmojiCategory2;

	private TypedArray mEmojiCategory3;

	private TypedArray mEmojiCategory4;

	private TypedArray mEmojiCategory5;

	private TypedArray mEmojiCategory6;

	/**
	 * Per-category drawable arrays. Entry no must line up with entry no of the matching
	 * mEmojiCategoryN array, or a button shows one emoji's image under another's id.
	 */
	private TypedArray mEmojiCategoryRes1;

	private TypedArray mEmojiCategoryRes2;

	private TypedArray mEmojiCategoryRes3;

	private TypedArray mEmojiCategoryRes4;

	private TypedArray mEmojiCategoryRes5;

	private TypedArray mEmojiCategoryRes6;

	/**
	 * Constructor
	 *
	 * @param context Activity
	 * @param btnEmojiListener Emoji key button
	 * @param btnKeyBoardListener Keyboard button
	 * @param btnKeyDeleteListener Keyboard-Delete button
	 */

	public Emoji(Activity context,
			View.OnClickListener btnEmojiListener,
			View.OnClickListener btnKeyBoardListener,
			View.OnClickListener btnKeyDeleteListener) {
		// The base is set up first, and the arrays are then loaded here so that setEmojiKeypad can
		// read them.
		super(context, btnKeyBoardListener, btnKeyDeleteListener);
		setEmojiImageList();
		mBtnListener = btnEmojiListener;
		setTrackingPageId("nowsoku://post/picture_draw/emoji");
	}

	/**
	 * Recycles every TypedArray loaded by setEmojiImageList. The fields keep their references, so
	 * getUrl, getDrawable and setEmojiKeypad must not run afterwards, since a recycled TypedArray
	 * cannot be read.
	 */
	public void destroy() {
		recycleTypedArray(mEmojiRes);
		recycleTypedArray(mEmojiUrl);
		recycleTypedArray(mEmojiCategory1);
		recycleTypedArray(mEmojiCategory2);
		recycleTypedArray(mEmojiCategory3);
		recycleTypedArray(mEmojiCategory4);
		recycleTypedArray(mEmojiCategory5);
		recycleTypedArray(mEmojiCategory6);
		recycleTypedArray(mEmojiCategoryRes1);
		recycleTypedArray(mEmojiCategoryRes2);
		recycleTypedArray(mEmojiCategoryRes3);
		recycleTypedArray(mEmojiCategoryRes4);
		recycleTypedArray(mEmojiCategoryRes5);
		recycleTypedArray(mEmojiCategoryRes6);

	}

	/**
	 * Skips null so that a field that was never assigned does not throw.
	 */
	private void recycleTypedArray(TypedArray array) {
		if (array != null) {
			array.recycle();
		}
	}

	@Override
	protected List<Integer> getBtnCategoryOnImage(){
		// Six selected-state tab images, one for each category, in the same order as the six
		// CATEGORY cases.
		return Arrays.asList(R.drawable.emoji_tub_1_on,
				R.drawable.emoji_tub_2_on,
				R.drawable.emoji_tub_3_on,
				R.drawable.emoji_tub_4_on,
				R.drawable.emoji_tub_5_on,
				R.drawable.emoji_tub_6_on);
	}

	@Override
	protected List<Integer> getBtnCategoryOffImage(){
        return Arrays.asList(R.drawable.emoji_tub_1,
                R.drawable.emoji_tub_2,
                R.drawable.emoji_tub_3,
                R.drawable.emoji_tub_4,
                R.drawable.emoji_tub_5,
                R.drawable.emoji_tub_6);
	}

	@Override
    public PopupWindow createPopUpWindow() {
		// Ids are passed in this order: layout, scroll view, keyboard button, six category
		// buttons, then the delete button.
		return createPopUpWindow(Arrays.asList(R.layout.components_emoji, R.id.scr_emoji, R.id.btn_keyboard,
				R.id.btn_emoji_category1, R.id.btn_emoji_category2,
				R.id.btn_emoji_category3, R.id.btn_emoji_category4,
				R.id.btn_emoji_category5, R.id.btn_emoji_category6, R.id.btn_keyboard_delete));
    }

    @Override
    protected void setEmojiKeypad(){
		Pair<TypedArray, TypedArray> categoryTypedArray = getCategoryTypedArray();
		TypedArray nowCategory = categoryTypedArray.first;
		TypedArray nowCategoryRes = categoryTypedArray.second;

		LinearLayout lytEmojiVertical = (LinearLayout) findViewById(R.id.emoji_layout);
		lytEmojiVertical.removeAllViews();
		// Row count is the ceiling of length / 7. For example, 16 entries give 16 / 7 = 2 plus 1
		// for the remainder of 2, so 3 rows and 21 slots.
		int row = nowCategory.length() / 7;
		if(nowCategory.length() % 7 > 0){
			row += 1;
		}
		Activity activity = getActivity();
		int SIZE = activity.getResources().getDimensionPixelSize(R.dimen.keyboard_emoji_size);
		for(int i = 0 ; i < row ; i++){
			LinearLayout lytTmp = new LinearLayout(activity);
        	lytTmp.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            // Horizontal
        	lytTmp.setOrientation(LinearLayout.HORIZONTAL);
			// Every row always gets seven buttons, even past the end of the category. Slots beyond
			// the last entry become blank buttons with only a background and no id, image or
			// listener, which keeps the columns aligned.
			for(int j=0;j < 7;j++){
				LinearLayout.LayoutParams lParam = new LinearLayout.LayoutParams(SIZE, SIZE, 1);
				lParam.setMargins(1, 1, 1, 1);
				ImageButton imgButton = new ImageButton(activity);
				imgButton.setBackgroundResource(R.drawable.btn_color_selector3);
				int no = i * 7 + j;
				if(no < nowCategory.length()){
					// The view id is the category array's int value, or 0 if that entry is not an
					// int. The shared listener receives this button as its view.
					imgButton.setId(nowCategory.getInt(no, 0));
					imgButton.setImageDrawable(nowCategoryRes.getDrawable(no));
					imgButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
					imgButton.setOnClickListener(mBtnListener);
				}
				imgButton.setLayoutParams(lParam);
				lytTmp.addView(imgButton);
			}
			lytEmojiVertical.addView(lytTmp);
		}
		// Each newly built grid starts scrolled to the top.
		scrollFrameToTop();
    }

	private Pair<TypedArray, TypedArray> getCategoryTypedArray(){
		TypedArray nowCategory;
		TypedArray nowCategoryRes;
		// Maps the base's current category to its id array and drawable array. Any value outside
		// the six cases throws IllegalStateException.
		switch(getCategory()){
			case CATEGORY1:
				nowCategory = mEmojiCategory1;
				nowCategoryRes = mEmojiCategoryRes1;
				break;
			case CATEGORY2:
				nowCategory = mEmojiCategory2;
				nowCategoryRes = mEmojiCategoryRes2;
				break;
			case CATEGORY3:
				nowCategory = mEmojiCategory3;
				nowCategoryRes = mEmojiCategoryRes3;
				break;
			case CATEGORY4:
				nowCategory = mEmojiCategory4;
				nowCategoryRes = mEmojiCategoryRes4;
				break;
			case CATEGORY5:
				nowCategory = mEmojiCategory5;
				nowCategoryRes = mEmojiCategoryRes5;
				break;
			case CATEGORY6:
				nowCategory = mEmojiCategory6;
				nowCategoryRes = mEmojiCategoryRes6;
				break;
			default:
				throw new IllegalStateException();
		}
		return new Pair<TypedArray, TypedArray>(nowCategory, nowCategoryRes);
	}

	/**
	 * Create Emoji List
	 */

	private void setEmojiImageList() {
		final Resources resources = getActivity().getResources();
		// Each array obtained here is released only by destroy.
		mEmojiRes = resources.obtainTypedArray(R.array.emoji_rid);
		mEmojiUrl = resources.obtainTypedArray(R.array.emoji_url);
		mEmojiCategory1 = resources.obtainTypedArray(R.array.emoji_category1);
		mEmojiCategory2 = resources.obtainTypedArray(R.array.emoji_category2);
		mEmojiCategory3 = resources.obtainTypedArray(R.array.emoji_category3);
		mEmojiCategory4 = resources.obtainTypedArray(R.array.emoji_category4);
		mEmojiCategory5 = resources.obtainTypedArray(R.array.emoji_category5);
		mEmojiCategory6 = resources.obtainTypedArray(R.array.emoji_category6);
		mEmojiCategoryRes1 = resources.obtainTypedArray(R.array.emoji_rid_category1);
		mEmojiCategoryRes2 = resources.obtainTypedArray(R.array.emoji_rid_category2);
		mEmojiCategoryRes3 = resources.obtainTypedArray(R.array.emoji_rid_category3);
		mEmojiCategoryRes4 = resources.obtainTypedArray(R.array.emoji_rid_category4);
		mEmojiCategoryRes5 = resources.obtainTypedArray(R.array.emoji_rid_category5);
		mEmojiCategoryRes6 = resources.obtainTypedArray(R.array.emoji_rid_category6);
	}

	/**
	 * Returns the index-th string of emoji_url. This fails once destroy has recycled the array.
	 */
	public String getUrl(int index){
		return mEmojiUrl.getString(index);
	}

	/**
	 * Returns the index-th drawable of emoji_rid. This fails once destroy has recycled the array.
	 */
	public Drawable getDrawable(int index){
		return mEmojiRes.getDrawable(index);
	}
}
