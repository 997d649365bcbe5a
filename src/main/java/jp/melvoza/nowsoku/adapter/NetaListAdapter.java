/*
 * Renders NetaDto rows with a type icon, a title with an optional picture marker, a comment count
 * and a relative last-update label. Row views are recycled and their children are cached in a
 * ViewHolder stored as the view's tag. Age is measured against mLocalUpdateDate, taken at
 * construction and reset on each notifyDataSetChanged, so every row's label is relative to the
 * last refresh rather than to the moment it is drawn.
 */
package jp.melvoza.nowsoku.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.melvoza.nowsoku.R;
import jp.melvoza.nowsoku.dto.NetaDto;

public class NetaListAdapter extends AbstractNetaAdapter {
    /* constant */
    public static final boolean DEBUG = false;

    private static final String TAG = NetaListAdapter.class.getSimpleName();

    /* variable */
    private final LayoutInflater mInflater;
    /**
     * Parses item timestamps in a fixed Japan-locale format; text that does not match hides the
     * label.
     */
    private final SimpleDateFormat mDateFormat;
    private final Resources mR;
    /**
     * Reference time for all age labels; mutated in place by notifyDataSetChanged.
     */
    private final Date mLocalUpdateDate;

    /**
     * {@link NetaListAdapter}のコンストラクタ
     */
    public NetaListAdapter(Context context, List<NetaDto> objects) {
        super(context, objects);
        mInflater = LayoutInflater.from(context);
        mR = context.getResources();
        mDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPAN);
        mLocalUpdateDate = new Date(System.currentTimeMillis());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder vh;
        if (v == null) {
            // レイアウト作成
            v = mInflater.inflate(R.layout.listitem_neta, null);
            vh = new ViewHolder();
            // Viewの収集
            vh.txt = (TextView) v.findViewById(R.id.listitem_neta_title);
            vh.num = (TextView) v.findViewById(R.id.listitem_neta_num);
            vh.icon = (ImageView) v.findViewById(R.id.listitem_neta_icon);
            vh.lastUpdate = (TextView) v.findViewById(R.id.listitem_neta_time);
            // The holder rides in the tag so recycled rows skip the findViewById calls.
            v.setTag(vh);
        } else {
            vh = (ViewHolder) v.getTag();
        }

        // アイテムセット
        NetaDto item = getItem(position);

        // アイコンセット
        setNetaIcon(vh.icon, item);
        // ネタタイトル
        if (item.isPictureFlag()) {
            // The picture marker sits at the right end of the title; the else branch clears it
            // because a recycled row may still carry it.
            vh.txt.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_listitem_neta_picture, 0);
        } else {
            vh.txt.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        vh.txt.setText(item.getTitle());
        // コメント数
        final int num = item.getCommentCount();
        // Counts of 500 and above use the HTML-formatted string; for example 500 goes through
        // Html.fromHtml, while 499 uses the plain string.
        if (num > 499) {
            vh.num.setText(Html.fromHtml(String.format(mR.getString(R.string.listitem_neta_num_red), Integer.toString(num))));
        } else {
            vh.num.setText(String.format(mR.getString(R.string.listitem_neta_num), Integer.toString(num)));
        }

        Date date = null;
        try {
            // A ParseException leaves date null, which hides the label below.
            date = mDateFormat.parse(item.getLastUpdateDatetime());
        } catch (ParseException e) {
            // 例外時は表示なし
        }
        if (date != null) {
            // For example an item updated 90 minutes before the refresh gives 5,400,000 ms,
            // passing the three minute checks and landing in the hour branch; a timestamp later
            // than the refresh gives a negative value and the right-now label.
            final long diffTime = mLocalUpdateDate.getTime() - date.getTime();
            vh.lastUpdate.setVisibility(View.VISIBLE);
            if (diffTime < 15 * 60 * 1000) {
                // 15分以内
                vh.lastUpdate.setText(R.string.listitem_neta_date_rightnow);
            } else if (diffTime < 30 * 60 * 1000) {
                // 30分以内
                vh.lastUpdate.setText(R.string.listitem_neta_date_quarter);
            } else if (diffTime < 60 * 60 * 1000) {
                // 1時間以内
                vh.lastUpdate.setText(R.string.listitem_neta_date_half);
            } else if (diffTime < 24 * 60 * 60 * 1000) {
                // 経過時間表示
                final int diffHour = (int) (diffTime / (60 * 60 * 1000));
                // Hours are truncated, so 23 h 59 min shows 23.
                vh.lastUpdate.setText(String.format(mR.getString(R.string.listitem_neta_date_hour), diffHour));
            } else if (diffTime < 2 * 24 * 60 * 60 * 1000) {
                // 24時間
                vh.lastUpdate.setText(R.string.listitem_neta_date_24);
            } else if (diffTime < 3 * 24 * 60 * 60 * 1000) {
                // 48時間
                vh.lastUpdate.setText(R.string.listitem_neta_date_48);
            } else {
                // 72時間以上は表示なし
                vh.lastUpdate.setText("");
                // INVISIBLE rather than GONE keeps the row's layout space for items 72 hours old
                // or more.
                vh.lastUpdate.setVisibility(View.INVISIBLE);
            }
        } else {
            // Unparseable dates also hide the label while keeping its space.
            vh.lastUpdate.setVisibility(View.INVISIBLE);
        }

        return v;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // Resetting the reference time makes rows bound after the refresh measure age from the
        // refresh moment.
        mLocalUpdateDate.setTime(System.currentTimeMillis());
    }

    // ViewHolder
    static class ViewHolder {
        /**
         * Cached child views of one row; filled once at inflation and reused for every item the
         * row later shows.
         */
        TextView txt;
        TextView num;

        ImageView icon;
        TextView lastUpdate;
    }
}
