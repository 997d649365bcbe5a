/*
 * Base ArrayAdapter for NetaDto lists. It passes resource id 0 to ArrayAdapter, so subclasses
 * inflate their own rows in getView, and it gives them setNetaIcon, which maps each item's type to
 * a list icon.
 */
package jp.melvoza.nowsoku.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.util.List;

import jp.melvoza.nowsoku.utils.DLog;
import jp.melvoza.nowsoku.R;
import jp.melvoza.nowsoku.dto.NetaDto;

/**
 * ネタ用のAbstractAdapter
 */
public abstract class AbstractNetaAdapter extends ArrayAdapter<NetaDto> {
    // TAG
    private static final String TAG = AbstractNetaAdapter.class.getSimpleName();

    /**
     * {@link AbstractNetaAdapter}のコンストラクタ
     */
    public AbstractNetaAdapter(Context context, List<NetaDto> objects) {
        // Resource id 0 means the default ArrayAdapter getView has no layout to inflate;
        // subclasses must override getView.
        super(context, 0, objects);
    }

    /**
     * アイコン設定
     *
     * @param imgView アイコン
     * @param item    表示アイテム
     */
    protected final void setNetaIcon(ImageView imgView, NetaDto item) {
        // タイプをアイコン化
        switch (item.getType()) {
            // TYPE_NEWS and TYPE_YUKAN share the news icon; each other known type has its own.
            case NetaDto.TYPE_TOPIC:
                imgView.setImageResource(R.drawable.ic_listitem_neta_topic);
                break;
            case NetaDto.TYPE_POPULAR:
                imgView.setImageResource(R.drawable.ic_listitem_neta_standard);
                break;
            case NetaDto.TYPE_BATTLE:
                imgView.setImageResource(R.drawable.ic_listitem_neta_battle);
                break;
            case NetaDto.TYPE_NEWS:
                imgView.setImageResource(R.drawable.ic_listitem_neta_news);
                break;
            case NetaDto.TYPE_YUKAN:
                imgView.setImageResource(R.drawable.ic_listitem_neta_news);
                break;
            case NetaDto.TYPE_NOTICE:
                imgView.setImageResource(R.drawable.ic_listitem_neta_notice);
                break;
            case NetaDto.TYPE_SUMMER_CAMPAIGN:
                imgView.setImageResource(R.drawable.ic_listitem_neta_special);
                break;
            case NetaDto.TYPE_SEARCH:
                imgView.setImageResource(R.drawable.ic_listitem_neta_search);
                break;
            default:
                // An unknown type sets no image, so a recycled row keeps the icon of the item it
                // showed before.
                DLog.critical(TAG, "unknown type : %d", item.getType());
                break;
        }
    }
}
