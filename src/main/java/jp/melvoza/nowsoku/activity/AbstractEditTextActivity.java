/*
 * An abstract base for post-editing screens that pairs an EditText with emoji and kaomoji
 * keyboards, shown as popup windows under a toolbar, plus a photo preview frame and a reply-name
 * label. Inserted emoji and photos stay in the editor as markup text. buildContentString runs on
 * each resume and after an image is detached: it scans that text with regexes and lays ImageSpan
 * overlays on each match, so emoji show as pictures and photo tags as numbered labels. Popup
 * display and reply-name layout are posted as handler messages. onCreate assigns the views, popups
 * and handler that the rest of the class dereferences, so it must run first.
 */
package jp.melvoza.nowsoku.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.FileNotFoundException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.melvoza.amebasp.common.android.oauth.MelvozaOAuthClientActivity;
import jp.melvoza.nowsoku.R;
import jp.melvoza.nowsoku.keyboard.Emoji;
import jp.melvoza.nowsoku.keyboard.Kaomoji;
import jp.melvoza.nowsoku.keyboard.KaomojiFeed;
import jp.melvoza.nowsoku.keyboard.KaomojiUtility;
import jp.melvoza.nowsoku.logic.GATrackerV2;
import jp.melvoza.nowsoku.tracking.MelvozaPatriotTracker;
import jp.melvoza.nowsoku.util.ContentImageUtility;
import jp.melvoza.nowsoku.utils.BitmapUtil;
import jp.melvoza.nowsoku.utils.DLog;
import jp.melvoza.nowsoku.utils.WeakReferenceHandler;

/**
 * Clicks reach the onClick below, which handles only the close-preview button and logs any other
 * view id as critical.
 */
abstract class AbstractEditTextActivity extends MelvozaOAuthClientActivity implements View.OnClickListener {

	private static final String TAG = AbstractEditTextActivity.class.getSimpleName();
	
	//Handlerメッセージ種別
	protected static final int MSG_POPUP_EMOJI_FRAME = 1;
    /**
     * Message codes for MainHandler: codes 1 and 2 show the emoji and kaomoji popups, and code 3
     * carries the reply name as a String in msg.obj.
     */
    protected static final int MSG_POPUP_KAOMOJI_FRAME = 2;
    protected static final int MSG_SET_REPLY_NAME = 3;
	
	protected static final String EXTRA_REPLY = "reply";
    protected static final String EXTRA_KEYWORD = "keyword";
    protected static final String EXTRA_REPLY_NAME = "reply_name";
    protected static final String EXTRA_NEWS_URL = "news_url";
    protected static final String EXTRA_KIJI_ID = "kijiid";
    protected static final String EXTRA_KIJI_URL = "kijiurl";
	protected static final String EXTRA_ORIGINAL = "original";
	
	
	/**
	 * Several methods cast this editor's text to SpannableStringBuilder, so they rely on its
	 * Editable being that type.
	 */
	protected EditText	mEdtContent;
	protected PopupWindow   mEmojiPopupWindow;
    protected PopupWindow   mKaomojiPopupWindow;
    protected Handler       mHandler;
    
    //絵文字の正規表現パターン
    private static final Pattern EMOJI_PATTERN = Pattern.compile("<img[^<>]*?src=\"http://stat.ameba.jp/blog/ucs/img/char/char2/(\\d{3}).gif\".*?/>",Pattern.CASE_INSENSITIVE);
    //画像の正規表現パターン
    private static final Pattern ALL_PHOTO_PATTERN = Pattern.compile("(<div.*?>)?(<a.*?>)?<img[^<>]*?src=\"((content://)|(http://stat.ameba.jp/user_images/))[^\"]+\".*?/>(</a>)?(</div>)?",Pattern.CASE_INSENSITIVE);

    /**
     * Its base class passes the activity in as ref alongside each message, so the cases below
     * reach the popups and toolbar through it.
     */
    private static class MainHandler extends WeakReferenceHandler<AbstractEditTextActivity> {
        public MainHandler(AbstractEditTextActivity ref) {
            super(ref);
        }

        @Override
        protected void handleMessage(AbstractEditTextActivity ref, Message msg) {
            switch(msg.what){
                case MSG_POPUP_EMOJI_FRAME:
                    ref.mEmojiPopupWindow.showAsDropDown(ref.mFrmToolbar, 0, 0);
                    break;

                case MSG_POPUP_KAOMOJI_FRAME:
                    ref.mKaomojiPopupWindow.showAsDropDown(ref.mFrmToolbar, 0, 0);
                    break;

                case MSG_SET_REPLY_NAME:
                    ref.onMsgSetReplyName((String) msg.obj);
                    break;

                default:
                    DLog.critical(TAG, "unknown message : %d", msg.what);
            }
        }
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
        // The handler is created first, so setReplyName can post to it once subclasses call it
        // after this onCreate.
        mHandler = new MainHandler(this);
		
		// The layout must be set before the findViewById calls below, or they return null.
		setContentView(R.layout.activity_post);
		
		mInputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		
		mImgCamera = (ImageView)findViewById(R.id.activity_post_btn_camera);
		mEdtContent = (EditText)findViewById(R.id.activity_post_edt_content);
		mFrmPreview = findViewById(R.id.activity_post_frame_preview);
		mImgPreview = (ImageView)findViewById(R.id.activity_post_img_preview);
		
		mFrmToolbar = (LinearLayout)findViewById(R.id.activity_post_frame_toolbar);
		
		//キーボードのボタンリスナを設定
		mEmoji = new Emoji(this, mBtnEmojiListener, mBtnKeyBoardListener, mBtnKeyDeleteListener);
		// Only this keyboard's popup window is kept. Both keyboards share the keyboard-toggle and
		// delete listeners.
		Kaomoji kaomoji = new Kaomoji(this, mBtnKaomojiListener, mBtnKeyBoardListener, mBtnKeyDeleteListener);
		
		
        // 入力制限を解除
        if(mEdtContent.getText().getFilters().length > 0){
            mEdtContent.setFilters(new InputFilter[0]);
        }
        
        mKaomojiPopupWindow = kaomoji.createPopUpWindow();
        mEmojiPopupWindow = mEmoji.createPopUpWindow();
        mImgCamera.setOnClickListener(this);
		findViewById(R.id.activity_post_btn_close_preview).setOnClickListener(this);
		
		// Starts with the preview hidden, strips the image tag prefix from whatever text the
		// layout holds, and builds the initial spans.
		detachImage(true);
    }
	
	
	// cameraが呼び出された場合、画面消える為再び開く
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Replays a stored camera result: the URI and effect flag saved through
		// ContentImageUtility are packed into an Intent and passed to onActivityResult with
		// request code 1 and RESULT_OK. The stored data is then deleted, so it is not fed in a
		// second time.
		super.onRestoreInstanceState(savedInstanceState);

		Uri imageUrl = ContentImageUtility.getUri(this);
		boolean dialogResult = ContentImageUtility.getEffectOn(this);
		
		Intent data = new Intent();
		data.setData(imageUrl);
		data.putExtra("EffectOn", dialogResult);
		
		onActivityResult(1, RESULT_OK, data);
		ContentImageUtility.deleteIntentData(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// The scroll offset saved here is reapplied by buildContentString and
		// makeEditorContentView after they reset spans.
		mEdtContentScrollY = mEdtContent.getScrollY();
	}
	
	@Override
	public void onResume() {
		super.onResume();

        // Spans are rebuilt on every resume, so text that changed while the screen was away gets
        // its overlays.
        buildContentString();
		
		ContentImageUtility.deleteFlg(this);
	}
	
	@Override
	protected void onDestroy() {
		mEmojiPopupWindow.dismiss();
		mKaomojiPopupWindow.dismiss();
		mEmoji.destroy();
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Back closes an open popup first, checking emoji before kaomoji, and hides the soft
		// keyboard. With no popup open it finishes the activity. Every back press returns false,
		// and other keys go to the superclass.
		boolean ret = true;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (mEmojiPopupWindow.isShowing()) {
            	hideSoftInputFromWindow(mEdtContent);
            	mEmojiPopupWindow.dismiss();
            } else if(mKaomojiPopupWindow.isShowing()) {
				hideSoftInputFromWindow(mEdtContent);
            	mKaomojiPopupWindow.dismiss();
            } else {
            	finish();
            }
            ret = false;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}

		return ret;
	}
	
	/**
	 * リスナ設定
	 */
	private final View.OnClickListener mBtnKeyBoardListener = new View.OnClickListener() {
	    public void onClick(View v) {
	        if (mKaomojiPopupWindow.isShowing()) {
	            showSoftInput(mEdtContent);
	            mKaomojiPopupWindow.dismiss();
	            
	        }
	        if (mEmojiPopupWindow.isShowing()) {
	            showSoftInput(mEdtContent);
	            mEmojiPopupWindow.dismiss();
	        }
	        String pageId = (String)v.getTag();
	        MelvozaPatriotTracker.trackOperate("tap_keyboard", pageId);
	        
	    }
	};
	
	private final View.OnClickListener mBtnKeyDeleteListener = new View.OnClickListener() {
	    public void onClick(View v) {
            // Action 0 is ACTION_DOWN. Dispatching a DEL down event through the activity makes the
            // focused editor delete as if backspace were pressed. No matching up event is sent.
            KeyEvent event = new KeyEvent(0, KeyEvent.KEYCODE_DEL);
            dispatchKeyEvent(event);
	        String pageId = (String)v.getTag();
	        MelvozaPatriotTracker.trackOperate("tap_del", pageId);
	    }
	};

	/**
	 * 顔文字クリック時処理
	 */
	private final View.OnClickListener mBtnKaomojiListener = new View.OnClickListener() {
        public void onClick(View v) {
            onClickKaomoji(v);
        }
    };
    
	/**
	 * 絵文字クリック時処理
	 */
	private final View.OnClickListener mBtnEmojiListener = new View.OnClickListener() {
        public void onClick(View v) {
            onClickEmoji(v);
        }
    };
	
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.activity_post_btn_close_preview:
			onClickBtnClosePreview();
			break;
		default:
			DLog.critical(TAG, "invalid view : %d", v.getId());
		}
	}
	
	
	/*
     * View operator
     */
	
	/**
	 * 顔文字クリック
	 * @param v
	 */
	 private void onClickKaomoji(View v) {
         // Views that are not Buttons are ignored. The kaomoji text is the button's label.
         if (v instanceof Button) {
	         Button button = (Button) v;
             String kaomoji = button.getText().toString();
             
             KaomojiFeed dto = new KaomojiFeed();
             dto.melvozaId = "1"; // 未実装
             dto.kaomoji = kaomoji;
             KaomojiUtility.registHistory(dto, this);
             
             int start = mEdtContent.getSelectionStart();
             int end = mEdtContent.getSelectionEnd();
             SpannableStringBuilder builder = (SpannableStringBuilder) mEdtContent.getText();
             
             // Replaces the selection, or inserts at the cursor when start equals end. For
             // example, with "ab" and the cursor at 1, a five-character kaomoji gives "a" +
             // kaomoji + "b", and the span below marks offsets 1 to 6 with the String itself as
             // the span object.
             builder.replace(start, end, kaomoji, 0, kaomoji.length());
             builder.setSpan(kaomoji, start, start + kaomoji.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
             MelvozaPatriotTracker.trackOperate("tap_emoji", "nowsoku://post/picture_draw/kaomoji/" + kaomoji);
         }
     }
	 
     /**
      * 絵文字クリック
      * 
      * @param v
      */
     private void onClickEmoji(View v) {
         try {
             // The view id is the 1-based emoji number, while Emoji lookups take a 0-based index,
             // so id 1 reads index 0.
             int number = v.getId();
             String img = mEmoji.getUrl(number-1);

             int start = mEdtContent.getSelectionStart();
             int end = mEdtContent.getSelectionEnd();
             SpannableStringBuilder builder = (SpannableStringBuilder) mEdtContent.getText();
             // 半角で絵文字Urlを設定
             builder.replace(start, end, img, 0, img.length());

             // 絵文字を画像に置き換える
             int SIZE = getResources().getDimensionPixelSize(R.dimen.post_editor_emoji_size);
             // The ImageSpan covers exactly the inserted markup. The stored text keeps the markup
             // while the editor draws a SIZE-square drawable over it. If an exception is thrown
             // after the replace, the markup stays in the editor without a span.
             Drawable d = mEmoji.getDrawable(number-1);
             d.setBounds(0, 0, SIZE, SIZE);
             builder.setSpan(new ImageSpan(d), start, start + img.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
             MelvozaPatriotTracker.trackOperate("tap_emoji", "nowsoku://post/picture_draw/emoji/" + number);
         } catch (Exception e) {
             e.printStackTrace();
             GATrackerV2.trackEventHandledExcepton(e);
         }
     }
	
	/**
	 * Each occurrence of two literal tag prefixes is covered with a fixed placeholder drawable.
	 * The span length equals the matched literal, since neither pattern has wildcards. Both
	 * matchers scan the same snapshot of the text, so their offsets line up with the builder as
	 * long as nothing edits it in between. OutOfMemoryError is caught separately because it is an
	 * Error, not an Exception. Both kinds are reported and the scroll position is still restored.
	 */
	protected void makeEditorContentView()
    {
        Pattern kijiTagPattern = Pattern.compile("<kij src=\"http://stadf", Pattern.CASE_INSENSITIVE);
        Pattern imageTagPattern = Pattern.compile("<oek src=\"http://stadt", Pattern.CASE_INSENSITIVE);
        SpannableStringBuilder builder = (SpannableStringBuilder)mEdtContent.getText();
        
        try{
	        Matcher kijiTagMatcher = kijiTagPattern.matcher(mEdtContent.getText().toString());
	        Matcher imageTagMatcher = imageTagPattern.matcher(mEdtContent.getText().toString());
	        int width = getResources().getDimensionPixelSize(R.dimen.post_editor_url_image_width);
	        int height = getResources().getDimensionPixelSize(R.dimen.post_editor_url_image_height);
	        while(kijiTagMatcher.find())
	        {
	            Drawable draw = getResources().getDrawable(R.drawable.netakijiurl2);//URLに置き換え
	            draw.setBounds(0, 0, width, height);
	            builder.setSpan(new ImageSpan(draw), kijiTagMatcher.start(), 
	                    kijiTagMatcher.start()+kijiTagMatcher.group().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	        }
	        while(imageTagMatcher.find())
	        {
	            Drawable draw = getResources().getDrawable(R.drawable.netagazourl);//URLに置き換え
	            draw.setBounds(0, 0, width, height);
	            builder.setSpan(new ImageSpan(draw), imageTagMatcher.start(), 
	                    imageTagMatcher.start()+imageTagMatcher.group().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	        }
        }
        catch(OutOfMemoryError e)
        {
            e.printStackTrace();
            GATrackerV2.trackEventHandledExcepton(e);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            GATrackerV2.trackEventHandledExcepton(e);
        }
        
        mEdtContent.scrollTo(0, mEdtContentScrollY);
        
    }
	
    protected final void buildContentString()
    {
        SpannableStringBuilder builder = (SpannableStringBuilder)mEdtContent.getText();
        // Resetting the counter makes photo labels number 1, 2, and so on in text order on each
        // rebuild. Emoji spans are laid before picture spans.
        mPictureCount = 0;
        try{
            buildContentStringEmoji(builder);
            buildContentStringPicture(builder);
        }
        catch(OutOfMemoryError e)
        {
            e.printStackTrace();
            GATrackerV2.trackEventHandledExcepton(e);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            GATrackerV2.trackEventHandledExcepton(e);
        }
        mEdtContent.scrollTo(0, mEdtContentScrollY);
    }
    
    private void buildContentStringEmoji(SpannableStringBuilder builder)
    {
        Matcher matcher = EMOJI_PATTERN.matcher(mEdtContent.getText().toString());
        int IMAGE_SIZE = getResources().getDimensionPixelSize(R.dimen.post_editor_emoji_size);
        while(matcher.find())
        {
            // For example, a captured "012" parses to 12, which reads drawable index 11.
            int no = Integer.parseInt(matcher.group(1));
            Drawable drawable = mEmoji.getDrawable(no-1);
            drawable.setBounds(0, 0, IMAGE_SIZE, IMAGE_SIZE);
            builder.setSpan(new ImageSpan(drawable), matcher.start(), 
                    matcher.start()+matcher.group().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
    
    private void buildContentStringPicture(SpannableStringBuilder builder)
    {
        Matcher matcher = ALL_PHOTO_PATTERN.matcher(mEdtContent.getText().toString());
        while(matcher.find()){
            // カーソルが写真の直後にある場合は色を切り替える
            int color = getResources().getColor(R.color.picture_alt_color);
            // The highlight color is used only when the cursor sits right at the end of the match.
            if(matcher.end() == mEdtContent.getSelectionStart()){
                color = getResources().getColor(R.color.picture_latest_alt_color);
            }
            // Each match gets a fresh bitmap, and createPictureAltBitmap increments mPictureCount,
            // so the first photo in the text is labelled 1.
            Bitmap bitmap = createPictureAltBitmap(color);
            builder.setSpan(
                    new ImageSpan(this, bitmap),
                    matcher.start(), 
                    matcher.start() + matcher.group().length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
    
    private int mPictureCount;
    
    /**
     * Substitutes the current count for the "__count__" placeholder in the label string. The
     * bitmap is as wide as the measured text and as tall as bottom minus ascent. The baseline is
     * drawn at height minus bottom, which equals minus ascent. For example, ascent -30 and bottom
     * 8 give height 38 and baseline 30, so the glyph tops touch the top edge. RGB_565 has no
     * alpha, hence the explicit white fill.
     */
    private Bitmap createPictureAltBitmap(int color)
    {
        mPictureCount ++;
        initPictureTextPaint();
        mPictureTextPaint.setColor(color);
        String str = getString(R.string.picture_alt_text).replaceAll("__count__", String.valueOf(mPictureCount));
        Paint.FontMetrics fontMetrics = mPictureTextPaint.getFontMetrics();
        float textWidth = mPictureTextPaint.measureText(str);
        float textHeight = fontMetrics.bottom - fontMetrics.ascent;
        float y = textHeight - fontMetrics.bottom;
        Bitmap bitmap = Bitmap.createBitmap((int)textWidth, (int)textHeight, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawText(str, 0, y, mPictureTextPaint);
        return bitmap;
    }
    
    private Paint mPictureTextPaint;
    
    private void initPictureTextPaint()
    {
        // The paint is created once and copies the editor's text size and typeface at that moment.
        // Later font changes on the editor are not picked up.
        if (mPictureTextPaint == null) {
            mPictureTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mPictureTextPaint.setTextSize(mEdtContent.getTextSize());
            mPictureTextPaint.setTypeface(mEdtContent.getTypeface());
        }
    }

    protected final void showSoftInput(View v) {
        mInputMethodManager.showSoftInput(v, 0);
    }

    protected final void hideSoftInputFromWindow(View v) {
        mInputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }
    
    /**
     * Returns true only for HARDKEYBOARDHIDDEN_NO. Both YES and UNDEFINED return false.
     */
    protected final boolean isHardwarekeyboardHiddenNo() {
        Configuration config = getResources().getConfiguration();
        if (config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
            // ハードウェアキーボード隠していない場合
            return true;
        } else {
            // ハードウェアキーボード隠している場合
            return false;
        }
    }
    
    private Emoji			mEmoji;
    private LinearLayout	mFrmToolbar;
    private InputMethodManager	mInputMethodManager;
    private ImageView		mImgCamera;
    private View			mFrmPreview;
    private ImageView		mImgPreview;
    /**
     * A non-null value means an image is attached. hasImage and getImageUrl read it, and
     * attachImage and detachImage set it.
     */
    private Uri				mImageUrl;
    /**
     * Saved in onPause and reapplied after span rebuilds.
     */
    private int				mEdtContentScrollY;
    
    
    
    /**
     * プレビュー画像を表示させる
     */
    protected final void attachImage(Uri imageUrl)
    {
        // The URI is stored before showImage, which reads it from the field. The camera button
        // switches to its active background.
        mImgCamera.setBackgroundResource(R.drawable.pattern01_btn_camera_active_2x);
        mFrmPreview.setVisibility(View.VISIBLE);
        mImageUrl = imageUrl;
        showImage();
    }

    
    /**
     * プレビュー画像を消す
     */
    protected final void detachImage(boolean refreshContent)
    {
        mImgCamera.setBackgroundResource(R.drawable.post_camera);
        mFrmPreview.setVisibility(View.GONE);
        mImgPreview.setImageBitmap(null);
        mImageUrl = null;
        // When refreshing, every occurrence of the literal image tag prefix is removed. setText
        // then replaces the editor's content, and the spans are rebuilt over the new text.
        if(refreshContent) {
            String text = mEdtContent.getText().toString().replace("<oek src=\"http://stadt", "");
            mEdtContent.setText(text);
            buildContentString();
        }
    }
    
    /**
     * プレビュー画像を閉じるボタンのクリック時処理
     */
    private void onClickBtnClosePreview()
    {
        detachImage(true);
    }
    private void showImage()
    {
        try {
            // A nonzero orientation makes a rotated copy; the original is recycled since only the
            // copy is shown. On any failure the preview stays empty while its frame remains
            // visible.
            Bitmap bitmap = ContentImageUtility.loadScaleBitmap(getContentResolver(), mImageUrl);
            int orientation = ContentImageUtility.getOrientation(getContentResolver(), mImageUrl);
            if(orientation == 0) {
                mImgPreview.setImageBitmap(bitmap);
            }
            else{
                Bitmap newBitmap = BitmapUtil.rotate(bitmap, orientation);
                bitmap.recycle();
                mImgPreview.setImageBitmap(newBitmap);
            }
        }
        catch(FileNotFoundException e) {
            e.printStackTrace();
            GATrackerV2.trackEventHandledExcepton(e);
        }
        catch(Exception e) {
            e.printStackTrace();
            GATrackerV2.trackEventHandledExcepton(e);
        }
    }
    

    
    protected final boolean hasImage()
    {
        return mImageUrl != null;
    }

    protected final Uri getImageUrl(){
        return mImageUrl;
    }
    
	/**
	 * 返信先設定
	 */
    protected void setReplyName(String replyName) {
    	// A null or empty name hides the label. Otherwise the update is posted 200 ms later,
    	// because onMsgSetReplyName ellipsizes against the label's current width, which is 0 until
    	// the view has been laid out.
    	TextView txtReplyName = (TextView) findViewById(R.id.activity_post_txt_replyname);
    	if (TextUtils.isEmpty(replyName)) {
    		txtReplyName.setVisibility(View.GONE);
    	} else {
    		// 未アサインの為直接アサイン不可能
    		// handlerアサイン
            Message msg = mHandler.obtainMessage(MSG_SET_REPLY_NAME, replyName);
            mHandler.sendMessageDelayed(msg, 200);
    		
    	}
    }

	private void onMsgSetReplyName(String replyName) {
		TextView txtReplyName = (TextView) findViewById(R.id.activity_post_txt_replyname);
		txtReplyName.setVisibility(View.VISIBLE);
		TextPaint tp = txtReplyName.getPaint();
		int width = txtReplyName.getWidth();
		// Prefixes ">>" and cuts the text with an ellipsis at the end so it fits the label's pixel
		// width.
		CharSequence displayText = TextUtils.ellipsize(">>" + replyName, tp, width, TextUtils.TruncateAt.END);
		txtReplyName.setText(displayText);
	}
}
