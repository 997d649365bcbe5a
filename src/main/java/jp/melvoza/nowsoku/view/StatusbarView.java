/*
 * Status bar with a message line and a progress ring, inflated from view_statusbar. Each
 * constructor inflates the layout and binds both children before setText or setRingVisibility can
 * be used.
 */
package jp.melvoza.nowsoku.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.melvoza.nowsoku.R;

/**
 * ステータスバー。
 * 
 */
public final class StatusbarView extends LinearLayout {

    // UI
    private TextView mTxtMessage;
    private View mPrgRing;
    
    
    public StatusbarView(Context context) {
        super(context);
        inflate(context, R.layout.view_statusbar, this);
        init();
    }
    
    
    public StatusbarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.view_statusbar, this);
        init();
    }
    
    
    public StatusbarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        inflate(context, R.layout.view_statusbar, this);
        init();
    }
    
    
    /**
     * 初期化を行う。
     */
    private void init() {
        
        // UI
        mTxtMessage = (TextView) findViewById(R.id.view_statusbar_txt_message);
        mPrgRing = findViewById(R.id.view_statusbar_prg_ring);
    }

    
    public void setText(int res) {
        // res is a string resource ID, not the text itself.
        mTxtMessage.setText(res);
    }
    
    
    public void setRingVisibility(boolean isVisible) {
        // INVISIBLE keeps the ring's space in the layout, so hiding the ring does not shift the
        // message.
        mPrgRing.setVisibility(isVisible ? VISIBLE : INVISIBLE);
    }
    
}
