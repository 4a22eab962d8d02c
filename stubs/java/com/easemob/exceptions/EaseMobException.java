// Stand-in for the easemob chat SDK's EaseMobException (outside SDK, not served by any registry).
package com.easemob.exceptions;

/** 聊天操作失败时抛出 */
public class EaseMobException extends Exception {
	public EaseMobException(String message) {
		super(message);
	}
}
