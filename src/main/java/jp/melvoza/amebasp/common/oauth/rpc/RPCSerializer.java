package jp.melvoza.amebasp.common.oauth.rpc;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * RPCのリクエスト／レスポンスを変換するクラス
 */
public interface RPCSerializer {

	/**
	 * コンテントタイプを取得する。
	 * @return コンテントタイプ。
	 */
	public String getContentType();

	/**
	 * RPC入力DTOから出力ストリームへデータを出力する。
	 * @param rpcInputDto RPC入力DTO。
	 * @param os 出力ストリーム。
	 * @throws Exception 例外。
	 */
	public void inputDtoToOutputStream(RPCInputDto rpcInputDto, OutputStream os) throws Exception;

	/**
	 * レスポンスストリームから応答内容を受け取る。
	 * @param is 入力ストリーム。
	 * @return 応答オブジェクト。
	 * @throws Exception 例外。
	 */
	public Object handleRPCResponseInputStream(InputStream is) throws Exception;
}
