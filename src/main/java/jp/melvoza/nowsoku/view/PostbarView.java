/*
 * Bottom bar holding the user's profile image and a post button, inflated from view_postbar. Each
 * constructor inflates the layout into this view and then binds the two children, so the getters
 * return them once construction ends. show displays the bar only for a logged-in user and fills in
 * the image and the button label. Otherwise, as with hide, the bar is GONE and takes no space.
 */
package jp.melvoza.nowsoku.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import jp.melvoza.nowsoku.R;
import jp.melvoza.nowsoku.logic.UserLogic;

/**
 * 下部に表示する投稿バーのView。
 */
public final class PostbarView extends RelativeLayout {
    
    private static final String TAG = PostbarView.class.getSimpleName();
    
    // UI
    private ImageView mImgProfile;
    private Button mBtnPost;
    
    

    
    public PostbarView(Context context) {
        super(context);
        inflate(context, R.layout.view_postbar, this);
        init();
    }
    
    public PostbarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.view_postbar, this);
        init();
    }
    
    public PostbarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflate(context, R.layout.view_postbar, this);
        init();
    }

    
    /**
     * コンポーネントの初期化処理を行います。
     */
    private void init() {
        
        // UIを設定する
        mImgProfile = (ImageView) findViewById(R.id.view_postbar_image);
        mBtnPost = (Button) findViewById(R.id.view_postbar_btn);
    }
    
    
    /**
     * プロフィール画像のImageViewを返します。
     * 
     * @return {@link ImageView}
     */
    public ImageView getProfileImageView() {
        return mImgProfile;
    }
    
    
    /**
     * 投稿ボタンのViewを返します。
     * 
     * @return {@link Button}
     */
    public Button getPostButton() {
        return mBtnPost;
    }
    
    
    /**
     * バトル/ネタボタンの文字列をセットします。
     * 
     * @param isBattle バトルの場合はtrue／ネタはfalse
     */
    private void setBattle(boolean isBattle) {
        // Battle mode takes the battle label and anything else takes the plain one. The label
        // changes only when show runs for a logged-in user.
        int textRes = isBattle ? R.string.post_btn_neta_battle : R.string.post_btn_neta;
        mBtnPost.setText(textRes);
    }
    
    
    /**
     * ログインしている場合は表示します。
     * 
     * @param isBattle バトルの場合はtrue／ネタはfalse
     */
    public void show(boolean isBattle) {
        // Login is checked on every call, so calling show again after a logout hides the bar.
        if (UserLogic.getInstance(getContext()).isLogin()) {
            setVisibility(View.VISIBLE);
            
            // プロフィール画像のセット
            UserLogic.getInstance(getContext()).setProfileImage(mImgProfile);
            
            // バトル/ネタボタンのセット
            setBattle(isBattle);
        } else {
            setVisibility(View.GONE);
        }
    }
    
    
    /**
     * 非表示にします。
     */
    public void hide() {
        setVisibility(View.GONE);
    }
    

}
