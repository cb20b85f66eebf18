/*
 * Lists the outcomes that the download manager's calls and callbacks report.
 */
package cool.sdk.download.manager;

//下载管理器的返回结果
public enum dl_result
{
	OK, //成功
	EXISTS, //任务已存在
	NOT_EXISTS, //任务不存在
	FULL, //任务列表已满
	FAIL_NET, //没有网络
	FAIL_FINISH, //onFinish校验失败
	FAIL_HASH, //MD5校验失败
	FAIL_EXCEPTION //其他错误
}
