/*
 * Shows a list of NetaDto items from NetaLogic in two segments, new and popular, inside a
 * pull-to-refresh list whose header holds a search box, a two-tab segment control and a campaign
 * pane. onCreateView builds the views, fills the list from whatever NetaLogic already holds, and
 * then requests both lists from the web. Each successful request re-reads the current segment
 * through showNetaList. mCurrentSegment is the state shared by the tab callback, display, refresh
 * and analytics. Tapping an item, the campaign item or a search hands navigation to HomeActivity.
 */
package jp.melvoza.nowsoku.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import jp.melvoza.nowsoku.utils.DLog;
import jp.melvoza.nowsoku.R;
import jp.melvoza.nowsoku.actionbar.ActionBar;
import jp.melvoza.nowsoku.activity.HomeActivity;
import jp.melvoza.nowsoku.activity.WebActivity;
import jp.melvoza.nowsoku.adapter.NetaListAdapter;
import jp.melvoza.nowsoku.dto.NetaDto;
import jp.melvoza.nowsoku.fragment.web.TabWebFragment;
import jp.melvoza.nowsoku.logic.NetaLogic;
import jp.melvoza.nowsoku.logic.UrlParser;
import jp.melvoza.nowsoku.logic.UrlType;
import jp.melvoza.nowsoku.logic.UserLogic;
import jp.melvoza.nowsoku.tab.TabFragmentInterface;
import jp.melvoza.nowsoku.tab.TabLayout;
import jp.melvoza.nowsoku.tracking.MelvozaPatriotTracker;

/**
 * ネタのリストを表示するフラグメント
 * 
 */
public class NetaListFragment
		extends Fragment
        implements View.OnClickListener, PullToRefreshBase.OnRefreshListener<ListView>, AdapterView.OnItemClickListener,
		TabLayout.OnTabSelectionChanged, TextWatcher, TabFragmentInterface {
	public static final String TAG = NetaListFragment.class.getSimpleName();
	public static final boolean	DEBUG	= false;

    /**
     * These indexes follow the order of the addTab calls in onCreateView: the first tab added is 0
     * (new) and the second is 1 (popular).
     */
    private static final int SEGMENT_NEW = 0;
    private static final int SEGMENT_POPULAR = 1;

	private PullToRefreshListView mPullToRefreshListView;
	/** リストに表示するネタ */
	private List<NetaDto> mNetaList;
	private NetaListAdapter mNetaListAdapter;
    /**
     * Starts at 0, which is SEGMENT_NEW, until the first tab callback. Only onTabSelectionChanged
     * writes it.
     */
    private int		mCurrentSegment;
    private View    mSegmentLine;
	
	private EditText mEditSearch;
	private ImageView mSearchCancel;
	/** アクションバーのインスタンス */
	private ActionBar mActionBar;
	
	/** キーボードを隠すため */
	private InputMethodManager mInputMethodManager;

	/** サマーキャンペーン紹介するネタ */
	private NetaDto mSummerCampaignNeta;
    /** サマーキャンペーンのパネル */
    private View mPaneSummerCampaign;
	
	public static NetaListFragment newInstance() {
		return new NetaListFragment();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Kept so that doSearch can hide the soft keyboard after a search.
		mInputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		
		View rootView = inflater.inflate(R.layout.fragment_netalist, container, false);
		mActionBar = new ActionBar(getActivity(), rootView);
		
		// プルトゥリフレッシュ
		mPullToRefreshListView = (PullToRefreshListView)rootView.findViewById(R.id.netalist_pulltorefresh);
		mPullToRefreshListView.setShowIndicator(false);

		// The header is added below before setAdapter is called, which ListView on older Android
		// versions requires.
		ListView listView = mPullToRefreshListView.getRefreshableView();
			// プルトゥリフレッシュのリストにヘッダーをセット
			View v = inflater.inflate(R.layout.listheader_neta, null);
			mEditSearch = (EditText) v.findViewById(R.id.listheader_neta_edit);
			mSearchCancel = (ImageView) v.findViewById(R.id.listheader_neta_search_cancel);
			TabLayout segmentLayout = (TabLayout) v.findViewById(R.id.listheader_neta_segment);
            mSegmentLine = v.findViewById(R.id.listheader_neta_tab_line);
            mPaneSummerCampaign = v.findViewById(R.id.listheader_neta_summer_campaign_pane);
            segmentLayout.addTab(R.drawable.ic_netalist_tab_new_text, R.drawable.bg_netalist_tab_new);
            segmentLayout.addTab(R.drawable.ic_netalist_tab_popular_text, R.drawable.bg_netalist_tab_popular);
            segmentLayout.setTabSelectionListener(this);
		listView.addHeaderView(v);
		
		// リスナー
		rootView.findViewById(R.id.actionbar_notice).setOnClickListener(this);
		mSearchCancel.setOnClickListener(this);
		mPullToRefreshListView.setOnRefreshListener(this);
		listView.setOnItemClickListener(this);
		
		// リストのアダプター設定
		mNetaList = new ArrayList<NetaDto>();
		// The adapter and mNetaList share one list, so showNetaList only has to refill it and call
		// notifyDataSetChanged.
		mNetaListAdapter = new NetaListAdapter(getActivity(), mNetaList);
		listView.setAdapter(mNetaListAdapter);
		listView.setEmptyView(rootView.findViewById(R.id.netalist_empty));
		
		// ローカルから取得してきてAdapterにセット
		showNetaList(mCurrentSegment);
        
		// ネタ一覧を取得してAdapterにセット
		refreshNetaList();
		
		// 未ログイン 
		if (!UserLogic.getInstance(getActivity()).isLogin()) {
			mActionBar.setBtnNoticeInvisible();
		}
		
		// 検索枠の制御
		mEditSearch.addTextChangedListener(this);
		mEditSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (v.getId() == R.id.listheader_neta_edit) {
					// Accepts the search or done IME actions, IME_NULL, or the release of the
					// Enter key. A hardware Enter press comes with IME_NULL.
					if (actionId == EditorInfo.IME_NULL
							|| actionId == EditorInfo.IME_ACTION_SEARCH
							|| actionId == EditorInfo.IME_ACTION_DONE
							|| (event != null
									&& event.getAction() == KeyEvent.ACTION_UP
									&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
						String keyword = mEditSearch.getText().toString();
						// カーソルを検索ワードの末尾へ
						mEditSearch.setSelection(keyword.length());
						// 検索ボタンが押されたら検索して、タブで開く
						doSearch(keyword);
					}
				}
				// Returning false marks the action as not consumed, so the default editor handling
				// still runs after the search.
				return false;
			}
		});

        // タブの選択状態にする
        segmentLayout.focusCurrentTab(SEGMENT_NEW);

		// ネタ更新
		rootView.findViewById(R.id.netalist_refresh).setOnClickListener(this);

        // サマーキャンペーン
        rootView.findViewById(R.id.listheader_neta_summer_campaign_item).setOnClickListener(this);
        rootView.findViewById(R.id.listheader_neta_summer_campaign_banner).setOnClickListener(this);

		// 通知を更新
		mActionBar.refreshNotice();

        showSummerCampaign(rootView);

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

        showSummerCampaign(getView());
	}
	
	@Override
	public void onClick(View v) {
		// All click listeners set in onCreateView come here and are routed by view id. Unknown ids
		// are only logged.
		switch (v.getId()) {
			case R.id.netalist_refresh:
				refreshNetaList();
				break;
			case R.id.actionbar_notice:
				((HomeActivity) getActivity()).showNoticeDialog();
				break;
			// 検索枠のキャンセルボタン
			case R.id.listheader_neta_search_cancel:
				// Clearing the text fires afterTextChanged, which hides this cancel button again.
				mEditSearch.setText("");
				break;
			// WebActivityへ
			case R.id.listheader_neta_summer_campaign_banner:
                WebActivity.start(getActivity(), "http://link.example/194448/");
                break;
			case R.id.listheader_neta_summer_campaign_item:
				onClickSummerCampaign();
				break;
			default:
				DLog.critical(TAG, "unknown view : %d", v.getId());
				break;
		}
	}

    /**
     * サマーキャンペーンをクリック
     */
    private void onClickSummerCampaign() {
        // Does nothing while no campaign item is set.
        if (mSummerCampaignNeta != null) {
            String url = mSummerCampaignNeta.getUrl();
            // URLs that UrlParser classes as another domain open in a separate WebActivity. All
            // others are pushed as an in-app web tab.
            if (UrlParser.parse(url) == UrlType.CODE_URL_OTHER_DOMAIN) {
                WebActivity.start(getActivity(), url);
            }
            else {
                ((HomeActivity) getActivity()).pushTab(TabWebFragment.newInstance(url), true);
            }
        }
    }

    @Override
    // セグメントの切替
    public void onTabSelectionChanged(int tabIndex, boolean clicked) {
        // Stored first, so that showNetaList and later onTabSelected calls read the new segment.
        mCurrentSegment = tabIndex;
        if (mCurrentSegment == SEGMENT_NEW) {
            mSegmentLine.setBackgroundResource(R.drawable.bg_netalist_tab_new_line);
        }
        else {
            mSegmentLine.setBackgroundResource(R.drawable.bg_netalist_tab_popular_line);
        }

        // Only a user click reloads the list. A selection that is not a click only updates the
        // underline colour.
        if (clicked) {
            showNetaList(mCurrentSegment);
        }
    }

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		refreshNetaList();
	}
	
	/** アイテムをタップした場合WEBフレグメントへ遷移 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position counts the header rows, so the item is read through parent, whose adapter
		// accounts for the headers. mNetaList.get(position) would be off by the header count.
		NetaDto neta = (NetaDto) parent.getItemAtPosition(position);
		((HomeActivity) getActivity()).pushTab(TabWebFragment.newInstance(neta), true);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
	
	/** 検索ボックスに文字を入れた時 */
	@Override
	public void afterTextChanged(Editable s) {
		// The cancel button is visible only while the box holds text. For example, "" gives GONE
		// and "a" gives VISIBLE.
		if (s != null) {
			String editText = s.toString();
			if ("".equals(editText)) {
				mSearchCancel.setVisibility(View.GONE);
			} else {
				mSearchCancel.setVisibility(View.VISIBLE);
			}
		}
	}
	
	@Override
	public void onTabSelected() {
		// GCMの未読通知を更新
		mActionBar.refreshNotice();
		// タブ選択ごとに遷移先によってアナリティクス
        if (mCurrentSegment == SEGMENT_NEW) {
            // The tracked screen name depends on the segment that is current when this tab is
            // selected.
            MelvozaPatriotTracker.trackView("nowsoku://netalist/newarrivals");
        }
        else {
            MelvozaPatriotTracker.trackView("nowsoku://netalist/popular");
        }
	}
	
	/**
	 * Web Api からネタ一覧を取得して いく。
	 */
	private void refreshNetaList() {

		// 最新のネタを取得
		NetaLogic.getInstance(getActivity()).refreshNewNetaList(new NetaLogic.OnRefreshListener() {
			// Both requests run independently and can finish in either order. Neither uses the
			// returned netaList: each redraws whichever segment is current from NetaLogic's stored
			// lists.
			@Override
			public void onSuccess(final List<NetaDto> netaList) {
				showNetaList(mCurrentSegment);
				mPullToRefreshListView.onRefreshComplete();
			}
			@Override
			public void onFailure(final String errorMsg) {
				// Only the new-list request closes the pull-to-refresh indicator, on both success
				// and failure. The popular request never touches it.
				mPullToRefreshListView.onRefreshComplete();
			}
		});
		
		// 人気のネタを取得
		NetaLogic.getInstance(getActivity()).refreshPopularNetaList(new NetaLogic.OnRefreshListener() {
			@Override
			public void onSuccess(List<NetaDto> netaList) {
				showNetaList(mCurrentSegment);
			}

			@Override
			public void onFailure(String errorMsg) {
			}
		});
	}
	
	/**
	 * ネタ一覧を表示する。
	 * 
	 * @param segment
	 */
	private void showNetaList(int segment) {
		// list stays null for a segment other than 0 or 1, or when NetaLogic returns null. In that
		// case the shown items are left unchanged.
		List<NetaDto> list = null;
        NetaLogic netaLogic = NetaLogic.getInstance(getActivity());

		if (segment == SEGMENT_NEW) {
			list = netaLogic.getNewNetaList();
		}
		if (segment == SEGMENT_POPULAR) {
			list = netaLogic.getPopularNetaList();
		}

        if (list != null) {
            // Replaces the whole contents. For example, switching to popular with 20 cached items
            // leaves exactly those 20 in the adapter.
            mNetaList.clear();
            mNetaList.addAll(list);
            mNetaListAdapter.notifyDataSetChanged();

            showSummerCampaign(getView());
        }
	}
	
	/**
	 * 検索をかける
	 * WebFragmentで開く
	 */
	private void doSearch(String keyword) {
		// The keyword is turned into a search URL by NetaLogic and opened as a new fragment by
		// HomeActivity. The keyboard is hidden after that.
		String url = NetaLogic.getSearchUrl(keyword);
		((HomeActivity)getActivity()).addNewFragment(url);
		mInputMethodManager.hideSoftInputFromWindow(mEditSearch.getWindowToken(), 0);
	}

    private void showSummerCampaign(View rootView) {
            mPaneSummerCampaign.setVisibility(View.GONE);
    }
}
