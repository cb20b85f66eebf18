/*
 * Base callback for one download: onUrl can swap the URL and onFinish returns a check result; they
 * default to the unchanged URL and OK, and the other methods must be implemented.
 */
package cool.sdk.download.manager;

//下载管理器的回调类型
public abstract class dl_cb 
{
	//文件开始下载之前调用该函数，可修改URL
	protected String onUrl(dl_info pkgInfo) throws Exception
    {
    	return pkgInfo.getURL();
    }
	
	//开始下载前调用该函数
	public abstract void onStart(dl_info pkgInfo) throws Exception;
	
	//下载过程中回调该函数
	public abstract void onDoing(dl_info pkgInfo) throws Exception;
	
	//下载结束后回调该函数，返回校验结果
	public 	dl_result onFinish(dl_info pkgInfo) throws Exception
	{
		return dl_result.OK;
	}
	
	//下载成功回调
	public abstract void onSuccess(dl_info pkgInfo) throws Exception;
	//下载失败后回调
	public abstract void onFail(dl_result result, dl_info pkgInfo) throws Exception;
}
