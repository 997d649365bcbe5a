/*
 * Serializable method name plus argument array for one RPC call; fields are public, mutable and
 * stored as passed.
 */
package jp.melvoza.amebasp.common.oauth.rpc;

import java.io.Serializable;

/**
 * RPCの入力(メソッド名と引数)
 */
public class RPCInputDto implements Serializable {

	private static final long serialVersionUID = 1L;

	/** メソッド名 */
	public String methodName;

	/** 引数 */
	public Object[] args;

	public RPCInputDto(String methodName, Object[] args) {
		this.methodName = methodName;
		this.args = args;
	}
}
