/*
 * Holds the state of one download: id, total and current byte counts, URL, target file path, md5,
 * positional parameters, free-form JSON attributes, a download state and a shared map of
 * callbacks. dl_db saves and restores the id, sizes, URL, path, md5 and the JSON text. Two
 * instances are equal when their URLs are equal.
 */
package cool.sdk.download.manager;

import java.util.Map;

import org.json.JSONObject;

//下载管理器维护的下载元信息
public class dl_info 
{
	private int id; //ID
	private long totalBytes = 0; //总长度
	private long curBytes = 0; //当前长度
	private String url = null; //下载URL
	private String filePath = null; //最终文件存放路径
	private String md5 = null; //文件MD5
	
	/**
	 * setParam only replaces slots in an existing array and never grows it.
	 */
	private Object[] params = null; //一些参数信息

	/**
	 * setCallback does nothing until setCallbackList has given a map; that map is kept by
	 * reference, not copied.
	 */
	private Map<String, dl_cb> callbackList; //回调列表
	public void setCallback(String name, dl_cb p)
	{
		if (callbackList != null)
		{
			if (p != null)
				callbackList.put(name, p);
			else
				callbackList.remove(name);
		}	
	}


	public Object[] getParams() {
		return params;
	}

	public void setParams(Object[] params) {
		this.params = params;
	}
	
	public boolean setParam(int index, Object param)
	{
		// For example, with three params, index 3 returns false and changes nothing.
		if (index >= 0 && params != null && index < params.length)
		{
			params[index] = param;
			return true;
		}
		return false;
	}
	
	JSONObject json = new JSONObject();
    
	/**
	 * Text that is null or not valid JSON resets to an empty object, so any earlier attributes are
	 * lost.
	 */
	public void setJson(String jsonString)
	{
		try
		{
			json = new JSONObject(jsonString);
		}
		catch (Exception e)
		{
			json = new JSONObject();
		}
	}
		
	public String getJson()
	{
		return json.toString();
	}
	
	public Object getValue(String key)
	{
		try
		{
			// An absent key returns null.
			if (! json.has(key)) return null;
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
			// With org.json, putting a null value removes the key.
			json.put(key, value);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}
	
	static final int DOWNLOAD_STATE_TYPE_KEY_STOP = 0;
	static final int DOWNLOAD_STATE_TYPE_KEY_WAIT = 1;
	static final int DOWNLOAD_STATE_TYPE_KEY_DOING = 2;
	/**
	 * Holds one of the DOWNLOAD_STATE_TYPE_KEY values: STOP, WAIT or DOING.
	 */
	private int downloadState = DOWNLOAD_STATE_TYPE_KEY_STOP; //DOWNLOAD_STATE_TYPE
    
	public int getID() {
		return id;
	}
	public void setID(int id) {
		this.id = id;
	}
	public long getTotalBytes() {
		return totalBytes;
	}
	public void setTotalBytes(long totalBytes) {
		this.totalBytes = totalBytes;
	}
	public long getCurBytes() {
		return curBytes;
	}
	public void setCurBytes(long curBytes) {
		this.curBytes = curBytes;
	}
	public String getURL() {
		return url;
	}
	public void setURL(String url) {
		this.url = url;
	}
	public String getFilePath() {
		return filePath;
	}
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	public String getMD5() {
		return md5;
	}
	public void setMD5(String md5) {
		this.md5 = md5;
	}

	public void setDownloadState(int state)
	{
		downloadState = state;
	}

	public int getDownloadState()
	{
		return downloadState;
	}

	public boolean IsDownloadSuccess()
	{
		// Counts only a full, non-empty download: 100/100 gives true, while 50/100 and 0/0 give
		// false.
		if (curBytes <= 0 || curBytes != totalBytes)
			return false;

		return true;
	}

	@Override
	public boolean equals(Object aThat)
	{
		// Compares URLs only; the argument must be a dl_info.
		return url.equals(((dl_info)aThat).getURL());
	}

	public void setCallbackList(Map<String, dl_cb> callbackList)
	{
		this.callbackList = callbackList;
	}

	public Map<String, dl_cb> getCallbackList()
	{
		return callbackList;
	}

}
