/*
 * Stores download records in one SQLite table keyed by URL, holding a unique integer id, total and
 * downloaded byte counts, md5, file path and a JSON string. dl_info objects are turned into rows
 * by constructContentValues and back by constructPkgInfo. Every public method takes the instance
 * lock, opens the database, works, and closes it. insertPkg gives out ids from either the
 * non-negative or the negative range, and updatePkg does an insert-or-update keyed by URL.
 */
package cool.sdk.download.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

//下载管理器的数据库类
public class dl_db
{
	private static final String TBL_NAME = "download_tbl";
	private static final String DB_NAME = "download.db";
	/**
	 * constructPkgInfo reads by column position, so this column order must stay url, id, len_p,
	 * has_b, md5, path, json.
	 */
	private static final String CREATE_TBL = "create table if not exists " + TBL_NAME + "("
						+ "url text primary key not null,"
						+ "id int unique,"
						+ "len_p int,"
						+ "has_b int default 0,"
						+ "md5 text,"
						+ "path text,"
						+ "json text"
						+ ")";
	String dbPath;
	
	private Object syncObj = new Object();  //同步锁
	
	/**
	 * With isCreate set, every existing row is deleted.
	 */
	public dl_db(String dbDir, boolean isCreate)
	{
		// For example, "/data/dl" becomes "/data/dl/download.db".
		if (! dbDir.endsWith("/")) dbDir = dbDir + "/";
		this.dbPath = dbDir + DB_NAME;
		synchronized(syncObj)
		{
			SQLiteDatabase db = null;
			try
			{
				File sdcardFile = new File(dbDir);
				sdcardFile.mkdirs();
				db = getDatabase();
				if (isCreate)
				{
					db.delete(TBL_NAME, null, null);
				}
				// This query only checks that the table exists; if anything in the try throws, the
				// catch runs CREATE_TBL.
				Cursor cursor = db.query(TBL_NAME, null, null, null, null, null, null);
				cursor.close();
	        }
			catch (Exception e)
	        {
				try{db.execSQL(CREATE_TBL);} catch(Exception ee){}
	        }
			try{db.close();}catch (Exception ee){}
	    }
	}
	
	/**
	 * If the first open throws, the parent directories are created and the open is tried again; an
	 * exception from that second open goes to the caller.
	 */
	private SQLiteDatabase getDatabase()
    {
		SQLiteDatabase db;
    	
    	try
    	{
    	    db = SQLiteDatabase.openOrCreateDatabase(dbPath, null);
    		try{db.execSQL(CREATE_TBL);} catch(Exception e){}
    	}
    	catch (Exception e)
    	{
    		String targetDbDir = dbPath.substring(0, dbPath.lastIndexOf("/"));
            File sdcardFile = new File(targetDbDir);
            sdcardFile.mkdirs();

            db = SQLiteDatabase.openOrCreateDatabase(dbPath, null);
    		try{db.execSQL(CREATE_TBL);} catch(Exception ee){}
    	}
    	return db;
    }
    
	//构造一个dl_info对象
    private dl_info constructPkgInfo(Cursor c)
    {
    	dl_info pkgInfo = new dl_info();

		String url = c.getString(0);
		int id = c.getInt(1);
        long len_p = c.getLong(2);
        long has_b = c.getLong(3);
        String md5 = c.getString(4);
        String path = c.getString(5);
        String json = c.getString(6);
        
        pkgInfo.setURL(url);
        pkgInfo.setID(id);
        pkgInfo.setTotalBytes(len_p);
        pkgInfo.setCurBytes(has_b);
        pkgInfo.setMD5(md5);
        pkgInfo.setFilePath(path);
        pkgInfo.setJson(json);
        return pkgInfo;
    }
    
    //将dl_info对象转换为SQLite的ContentValues能识别的内容
    private ContentValues constructContentValues(dl_info pkgInfo)
    {
    	ContentValues content = new ContentValues();
        content.put("url", pkgInfo.getURL());
        content.put("id", pkgInfo.getID());
        content.put("len_p", pkgInfo.getTotalBytes());
        content.put("has_b", pkgInfo.getCurBytes());
        content.put("md5", pkgInfo.getMD5());
        content.put("path", pkgInfo.getFilePath());
        content.put("json", pkgInfo.getJson());
        return content;
    }
    
    /**
     * Returns null when no row has this URL.
     */
    public dl_info getPkg(String url)
    {
    	synchronized(syncObj)
		{
	    	dl_info result = null;
	    	
			SQLiteDatabase db = getDatabase();
			Cursor c = db.query(TBL_NAME, null, "url = ?", new String[]{String.valueOf(url)}, null, null, null);
			if (c.moveToFirst())
			{
				result = constructPkgInfo(c);
			}
			c.close();
			db.close();
			
			return result;
		}
    }

    //获得所有的dl_info的列表
    public List<dl_info> getPkgList()
    {
    	synchronized(syncObj)
		{
			List<dl_info> result = new ArrayList<dl_info>();
			SQLiteDatabase db = getDatabase();
			Cursor c = db.query(TBL_NAME, null, null, null, null, null, null);
			while (c.moveToNext())
			{
				result.add(constructPkgInfo(c));
			}
			c.close();
			db.close();
			
			return result;
		}
    }
    
    //按照升降序分配ID并插入到数据库中
    public Integer insertPkg(dl_info pkgInfo, boolean isInc)
    {
    	synchronized(syncObj)
		{
			SQLiteDatabase db = getDatabase();
			// isInc chooses the id range and sorts it outward from zero, which the gap search
			// below needs.
			Cursor c = db.query(TBL_NAME, new String[]{"id"}, isInc ? "id >= 0" : "id < 0", null, null, null, isInc ? "id asc" : "id desc");
	        
	        // Walks the ids of its own side away from zero to find the first free one. For example,
	        // with isInc and ids 0, 1, 3, the result is 2; without isInc and ids -1, -2, it is -3.
	        int tempID = isInc ? 0 : -1;
	        
	        while (c.moveToNext())
	        {
	            int id = c.getInt(0);
	            if (id != tempID) break;
	            tempID = isInc ? tempID + 1 : tempID - 1;
	        }
	        c.close();
	        
	        // Gives null instead of inserting when a row with the chosen id already exists.
	        c = db.query(TBL_NAME, new String[]{"id"}, "id=" + tempID, null, null, null, null);
	        int cnt = c.getCount();
	        c.close();
	        
	        if (cnt > 0) 
	        {
	        	Log.v("COOL", "error find id:" + tempID + dbPath);
	        	db.close();
	        	return null;
	        }
	        
	        // The id is set on the caller's object before the insert, so it stays set even if the
	        // insert fails.
	        pkgInfo.setID(tempID);
	        
	        ContentValues content = constructContentValues(pkgInfo);
	        long rowID = db.insert(TBL_NAME, null, content);
	        db.close();
	    	
	        // insert gives -1 on failure, e.g. when the URL key already exists.
	        if (rowID < 0)
	        {
	        	Log.v("COOL", "error insert id:" + tempID + dbPath);
	        	return null;
	        }
	        else
	        {
	            return tempID;
	        }
		}
    }
    
    //更新内容到数据库中
    public void updatePkg(dl_info pkgInfo)
    {
    	synchronized(syncObj)
		{
			SQLiteDatabase db = getDatabase();
			Cursor c = db.query(TBL_NAME, new String[]{"id"}, "id=" + pkgInfo.getID(), null, null, null, null);
	        int cnt = c.getCount();
	        c.close();
	        
	        if (cnt > 1)
	        {
	        	Log.v("COOL", "updatePkg error find too much id:" + pkgInfo.getID() + " " + cnt + dbPath);
	        	db.close();
	        	return;
	        }
	        
	        ContentValues content = constructContentValues(pkgInfo);

	        c = db.query(TBL_NAME, null, "url = ?", new String[]{String.valueOf(pkgInfo.getURL())}, null, null, null);
	        if (c.moveToFirst())
	        {
	            db.update(TBL_NAME, content, "url = ?", new String[]{String.valueOf(pkgInfo.getURL())});
	        }
	        else
	        {
	            db.insert(TBL_NAME, null, content);
	        }
	        c.close();
	        db.close();
		}
    }
    
    //删除url的相关信息
    public void deletePkg(String url)
    {
    	synchronized(syncObj)
		{
			SQLiteDatabase db = getDatabase();
			db.delete(TBL_NAME, "url = ?", new String[]{String.valueOf(url)});
			db.close();
		}
    }



}
