/*
 * Shows an original message in a TextView whose height the user drags through a resizer frame,
 * then animates it open to all lines or down to two lines when the drag ends. The text is split
 * into width-fitting lines on the first refresh. Each resize sets the layout height, clamped
 * between two lines and all lines, and refills the TextView with as many lines as the new height
 * holds. Expand and collapse run as chains of handler messages. Each step changes the height by
 * the milliseconds elapsed since the step was posted.
 */
package jp.melvoza.nowsoku.view;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Message;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.melvoza.nowsoku.R;
import jp.melvoza.nowsoku.utils.DLog;
import jp.melvoza.nowsoku.utils.TextViewUtils;
import jp.melvoza.nowsoku.utils.WeakReferenceHandler;

public final class PostOriginalMessageView implements View.OnTouchListener,
        PostScrollView.OnIntereceptTouchEventListener {

    private static final String TAG = PostOriginalMessageView.class.getSimpleName();
    
    /**
     * Delay between animation steps. Because a step resizes by the elapsed time, each step at this
     * delay moves the height by about 10 pixels.
     */
    private static final long ANIMATION_ELAPSE = 10L;
    private static final int MSG_REFRESH = 1;
    private static final int MSG_EXPAND = 2;
    private static final int MSG_COLLAPSE = 3;
    
    private final View mRoot;
    private final String mOriginal;
    private final TextPaint mPaint;
    private final OriginalMessageHandler mHandler;
    
    /**
     * Wrapped lines of mOriginal built by createLines; their count sets mMaxHeight.
     */
    private final List<CharSequence> mLines   = new ArrayList<CharSequence>();
    private int mLineHeight;
    private int mMinHeight;
    private int mMaxHeight;
    private int mTextWidth;
    /**
     * True from ACTION_DOWN on the resizer until the gesture ends; move events outside that span
     * are ignored.
     */
    private boolean mResizing;
    private float mPreviousY;
    /**
     * Starts true, so the first release of the resizer expands; onTouchUp flips it after each
     * release.
     */
    private boolean mIsCollapsed = true;
    

    private final TextView mTxtOriginal;
    private final View mFrmResizer;
    
    private static final class OriginalMessageHandler extends WeakReferenceHandler<PostOriginalMessageView> {

        public OriginalMessageHandler(PostOriginalMessageView ref) {
            super(ref);
        }

        @Override
        protected void handleMessage(PostOriginalMessageView ref, Message msg) {
            
            switch (msg.what) {
            
            // The delayed refresh posted by the constructor.
            case MSG_REFRESH:
                onMsgRefresh(ref);
                break;
                
            case MSG_EXPAND:
                onMsgExpand(ref, msg);
                break;
                
            case MSG_COLLAPSE:
                onMsgCollapse(ref, msg);
                break;
                
            default:
                DLog.critical(TAG, "unknown msg : %d", msg.what);
                break;
            }
            
        }
        
        
        private void onMsgRefresh(PostOriginalMessageView ref) {
            ref.refresh();
        }

        
        private void onMsgExpand(PostOriginalMessageView ref, Message msg) {
            // Drops any other queued expand step, so two chains never both grow the height.
            removeMessages(MSG_EXPAND);
            
            // msg.obj is the Long timestamp set by expand. While doAnimation reports the bound is
            // not yet reached, expand posts the next step with a fresh timestamp.
            if (ref.doAnimation(false, (Long) msg.obj)) {
                ref.expand();
            }
        }
        
        
        private void onMsgCollapse(PostOriginalMessageView ref, Message msg) {
            removeMessages(MSG_COLLAPSE);
            
            // Same loop as onMsgExpand, heading toward mMinHeight, with collapse posting each next
            // step.
            if (ref.doAnimation(true, (Long) msg.obj)) {
                ref.collapse();
            }
        }
        
    }
    
    
    public PostOriginalMessageView(Activity activity, String original) {
        DLog.d(TAG, "(ENTER)PostOriginalMessageView(%s)", original);
        
        // The views are looked up in the Activity's content, so the Activity must already contain
        // these IDs.
        mRoot = activity.findViewById(R.id.activity_post_frame_original);
        mTxtOriginal = (TextView) mRoot.findViewById(R.id.activity_post_txt_original);
        mFrmResizer = mRoot.findViewById(R.id.activity_post_frame_resizer);
        mOriginal = original;
        mPaint = mTxtOriginal.getPaint();
        mFrmResizer.setOnTouchListener(this);
        mHandler = new OriginalMessageHandler(this);
        
        if (mOriginal != null) {
            // The 200 ms delay means the TextView width is read after construction rather than
            // during it. A null message never refreshes, so createLines never sees null.
            mHandler.sendEmptyMessageDelayed(MSG_REFRESH, 200L);
        }
    }

    
    public void setVisibility(boolean isVisible) {
        // GONE also removes the frame from the layout, unlike INVISIBLE.
        mRoot.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    
    /**
     * View情報を再計算します。
     */
    private void refresh() {
        // Metrics are built only on the first call; later calls only recount the lines that fit
        // the current height.
        initViewMetrics();
        int num = calcLineNum();
        refresh(num);
    }
    
    
    /**
     * 指定された行数で描画します。
     * 
     * @param num 行数
     */
    private void refresh(int num) {
        DLog.d(TAG, "refresh(%d) : line size = %d", num, mLines.size());
        mTxtOriginal.setText(null);
        
        // No line fits, either because the height is below one line or because no lines were
        // created. The text is left empty and the case is logged.
        if (num == 0) {
            DLog.critical(TAG, "no original message : %s", mOriginal);
        } else {
            // Every shown line except the last is added whole, followed by a newline.
            for (int i = 0; i < num - 1; i++) {
                mTxtOriginal.append(mLines.get(i));
                mTxtOriginal.append("\n");
            }
            
            // メッセージが全部入らない場合は、最終行の末尾に“…”が付くようにする
            CharSequence lastLine;
            
            if (num == mLines.size()) {
                lastLine = mLines.get(num-1);
            } else {
                // Some lines stay hidden, so extra characters are added; a full-width last line
                // then exceeds mTextWidth, and ellipsize ends it with an ellipsis.
                lastLine = mLines.get(num-1) + "WWW";
            }
            
            // The measurement uses the TextView's own paint and width, so it matches what is
            // drawn.
            CharSequence last = TextUtils.ellipsize(lastLine, mPaint, mTextWidth, TextUtils.TruncateAt.END);
            mTxtOriginal.append(last);
        }
    }
    
    
    /**
     * View情報を初期化します。
     */
    private void initViewMetrics() {
        // A width of 0 marks the metrics as not built; once a nonzero width is read, this block
        // does not run again.
        if (mTextWidth == 0) {
            mTextWidth = mTxtOriginal.getWidth();
            mLineHeight = TextViewUtils.getLineHeight(mPaint);
            
            createLines();
            
            // 初期サイズ
            mMinHeight = mLineHeight * 2;
            // With 40 px lines and 5 lines, mMinHeight is 80 and mMaxHeight is 200, the two clamps
            // that resize applies.
            mMaxHeight = mLines.size() * mLineHeight;
            
            // Two lines or fewer already fit the minimum height, so resizing is switched off and
            // the TextView keeps room for all of them.
            if (mLines.size() <= 2) {
                // 行数が少ない場合は大きさ変更フレームは無効化
                mFrmResizer.setVisibility(View.GONE);
                mTxtOriginal.setMinLines(mLines.size());                
            }
        }        
    }
    
    
    /**
     * テキストの行情報を生成します。
     */
    private void createLines() {
        
        int end = mOriginal.length();
        int start;
        
        for (start = 0; start < end;) {
            // breakText measures forward from start and returns how many characters fit in
            // mTextWidth pixels.
            int pos = mPaint.breakText(mOriginal, start, end, true, mTextWidth, null);
            
            // 一文字も入らなかった場合
            if (pos == 0) {
                // Stops when nothing fits, for example at a width of 0, so the loop cannot spin
                // without advancing.
                break;
            }
            
            // 終端を超えている場合は終端をセット
            if (start + pos > mOriginal.length()) {
                pos = mOriginal.length() - start;
            }

            // pos分の文字列で、改行を含む場合は、その位置までを行とする
            int posRet = TextUtils.indexOf(mOriginal.subSequence(start, start + pos), '\n');
            // A newline inside the fitted chunk ends the line before it, and start then steps past
            // the newline. For "ab\ncd" fitting whole, pos is 5 and posRet is 2, giving "ab" and
            // then "cd" from index 3.
            if (posRet == -1) {
                mLines.add(mOriginal.subSequence(start, start += pos));
            } else {
                mLines.add(mOriginal.subSequence(start, start += posRet)); 
                start++;
            }
        }        
    }
    
    
    /**
     * 表示行数を計算します。
     * 
     * @return 行数
     */
    private int calcLineNum() {
        
        DLog.d(TAG, "calcLineNum : txtview height = %d, line height = %d",
                mTxtOriginal.getHeight(), mLineHeight);
        
        // A height of 130 px with 40 px lines gives 3. That is capped at the line count, so a
        // 2-line message yields 2.
        int num = mTxtOriginal.getHeight() / mLineHeight;
        // 全体の行数より少ない場合は、その行数だけを許可する
        return Math.min(num, mLines.size());
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // getGlobalVisibleRect gives screen coordinates, so they are compared with the event's raw
        // coordinates.
        Rect bounds = new Rect();
        mFrmResizer.getGlobalVisibleRect(bounds);
        
        // rawX/Yは画面上の絶対座標、viewのonTouchEventのx/yはviewローカルの相対座標
        // 枠外タッチ時のみtrue result
        return !bounds.contains((int) ev.getRawX(), (int) ev.getRawY());
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        
        switch (event.getActionMasked()) {
        
        // Returning true claims the gesture, so the resizer receives the following move and up
        // events.
        case MotionEvent.ACTION_DOWN:
            mResizing = true;
            mPreviousY = event.getY();
            return true;

        case MotionEvent.ACTION_MOVE:
            return onTouchMove(event);
            
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_OUTSIDE:
        case MotionEvent.ACTION_UP:
        // Any other action, UP and CANCEL included, ends the drag and starts the expand or
        // collapse animation.
        default:
            onTouchUp();            
            return false;
        }
    }


    private boolean onTouchMove(MotionEvent event) {
        
        if (!mResizing) {
            return false;
        }
        
        // mPreviousY is set only on ACTION_DOWN, so delta is the distance from the touch start,
        // not from the last move.
        float delta = event.getY() - mPreviousY;
        resize(delta);
        
        return true;
    }
    
    
    private void onTouchUp() {
        mResizing = false;
        
        if (mIsCollapsed) {
            expand();
        } else {
            collapse();
        }
        
        mIsCollapsed = !mIsCollapsed;
    }
    
    
    private void resize(float delta) {
        ViewGroup.LayoutParams params = mTxtOriginal.getLayoutParams();
        // Starts from the current height, then clamps. An mMaxHeight of 0 means the metrics are
        // not built yet, and then only the lower clamp applies.
        params.height = mTxtOriginal.getHeight() + (int) delta;
        
        if (params.height < mMinHeight) {
            params.height = mMinHeight;
        } else if (mMaxHeight != 0 && params.height > mMaxHeight) {
            params.height = mMaxHeight;
        }
        
        mTxtOriginal.setLayoutParams(params);
        mRoot.invalidate();
        
        // 新しい高さに合わせてテキストを再描画する
        refresh();
    }
    
    
    private void collapse() {
        // The other direction's chain is dropped (here and in expand), so only one chain moves
        // the height.
        mHandler.removeMessages(MSG_EXPAND);
        // The current time travels in the message, so the step can resize by the time actually
        // elapsed.
        Message msg = mHandler.obtainMessage(MSG_COLLAPSE, System.currentTimeMillis());
        mHandler.sendMessageDelayed(msg, ANIMATION_ELAPSE);
    }
    
    
    private void expand() {
        mHandler.removeMessages(MSG_COLLAPSE);
        Message msg = mHandler.obtainMessage(MSG_EXPAND, System.currentTimeMillis());
        mHandler.sendMessageDelayed(msg, ANIMATION_ELAPSE);
    }
    
    
    private boolean doAnimation(boolean collapse, long prevTime) {
        
        // If a step runs 12 ms after it was posted, the height grows by 12 px, or shrinks by 12 px
        // when collapsing.
        long deltaT = System.currentTimeMillis() - prevTime;
        
        if (collapse) {
            deltaT *= -1;
        }
        
        resize(deltaT);

        boolean result = true;
        if (collapse) {
            // Returns false once the height reaches the bound in the animation's direction, which
            // ends the chain.
            result = mTxtOriginal.getHeight() <= mMinHeight ? false : true;
        } else {
            result = mTxtOriginal.getHeight() >= mMaxHeight ? false : true;
        }
        
        return result;
    }
    
    
}
