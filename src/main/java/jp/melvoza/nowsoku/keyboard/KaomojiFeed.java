/*
 * Plain data holder passed to the history dao: the kaomoji text and the melvozaId stored beside
 * it.
 */
package jp.melvoza.nowsoku.keyboard;

public class KaomojiFeed {

	public String melvozaId;

	public String kaomoji;

	public String getKaomoji() {
		return kaomoji;
	}

}
