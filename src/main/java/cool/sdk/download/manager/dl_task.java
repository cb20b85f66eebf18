/*
 * Describes one download request (URL, queue flag, target path, GET and POST parameters, extra
 * parameters and JSON attributes) and sends each download event to its named callbacks. Each
 * callback's exceptions are caught and dropped, so one failing callback does not stop the loop.
 * onUrl and onFinish take the result of the first callback that does not throw; the other event
 * methods call every callback.
 */
package cool.sdk.download.manager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class dl_task 
{
	String url; //下载的URL
    boolean useQueue = true; //是否使用队列
    String path = null; //保存到的路径
    
    
    String getParams; //GET参数
    byte[] postParams; //POST参数
    Object[] params; //其他参数
    JSONObject json = new JSONObject(); //其他的一些属性值
    
	public Object getValue(String key)
	{
		try
		{
			// An absent key makes get throw, so null is returned.
			return json.get(key);
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	public boolean setValue(String key, Object value)
	{
		try
		{
			json.put(key, value);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}
    
	/**
	 * Thread-safe map, so callbacks can be added or removed while an event loop runs.
	 */
	Map<String, dl_cb> callbackList = new ConcurrentHashMap<String, dl_cb>(); //回调列表

	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public boolean isUseQueue() {
		return useQueue;
	}
	public void setUseQueue(boolean useQueue) {
		this.useQueue = useQueue;
	}
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public String getGetParams()
	{
		return getParams;
	}
	public void setGetParams(String getParams)
	{
		this.getParams = getParams;
	}
	public byte[] getPostParams() {
		return postParams;
	}
	public void setPostParams(byte[] postParams) {
		this.postParams = postParams;
	}
	public Object[] getParms() {
		return params;
	}
	public void setParms(Object...params) {
		this.params = params;
	}

	public void setCallback(String name, dl_cb p)
	{
		// A null callback removes the entry with that name.
		if (p != null)
			callbackList.put(name, p);
		else
			callbackList.remove(name);
	}

	public String onUrl(dl_info pkgInfo)
	{
		// Returns the first result the map's iteration order reaches; with no callbacks, or if
		// every one throws, the original URL is used.
		for (dl_cb p : callbackList.values())
			{try {return p.onUrl(pkgInfo);} catch (Exception e) {} }
		return pkgInfo.getURL();
	}

	public void onStart(dl_info pkgInfo)
	{
		for (dl_cb p : callbackList.values())
			{try {p.onStart(pkgInfo);} catch (Exception e) {} }
	}

	public void onDoing(dl_info pkgInfo)
	{
		for (dl_cb p : callbackList.values())
			{try {p.onDoing(pkgInfo);} catch (Exception e) {} }
	}

	public dl_result onFinish(dl_info pkgInfo)
	{
		for (dl_cb p : callbackList.values())
			{try {return p.onFinish(pkgInfo);} catch (Exception e) {} }
		return dl_result.OK;
	}

	public void onSuccess(dl_info pkgInfo)
	{
		for (dl_cb p : callbackList.values())
			{try {p.onSuccess(pkgInfo);} catch (Exception e) {} }
	}

	public void onFail(dl_result error, dl_info pkgInfo) throws Exception
	{
		// Exceptions from each callback are caught here, so none leave this method.
		for (dl_cb p : callbackList.values())
			{try {p.onFail(error, pkgInfo);} catch (Exception e) {} }
	}

}
