// Stand-in for the easemob chat SDK's EMCallBack (outside SDK, not served by any registry).
package com.easemob;

/** 异步操作的结果回调 */
public interface EMCallBack {
	void onSuccess();

	void onError(int code, String message);

	void onProgress(int progress, String status);
}
