package jp.melvoza.nowsoku.tab;

/**
 * TabFragmentInterface.
 */
public interface TabFragmentInterface {

	/**
	 * onTabSelectedイベント
	 */
	void onTabSelected();

}
