/*
 * Runs HTTP downloads keyed by URL, each on its own low-priority worker thread that retries,
 * resumes partial files with Range requests and reports through the dl_task callbacks. urlList and
 * downList are parallel lists guarded by listObj, so index i of one always belongs to index i of
 * the other. startTask registers a task and starts or queues it, while Result and stopTask remove
 * it, and a removal may start the next queued task. Callbacks run on the worker thread, or are
 * posted to a Handler after setUseHandler(true). Every delivery rechecks the thread's downState
 * under stateObj, so a task stopped with Stop(true) reports nothing more. setDataBasePath must be
 * called before tasks are queried or started, because dm is used throughout.
 */
package cool.sdk.download.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class dl_manager {
	/**
	 * Values for Message.what; dl_handler switches on them to choose the callback.
	 */
	final static int MsgOnFail = 0;
	final static int MsgOnDoing = 1;
	final static int MsgOnSuccess = 2;
	final static int MsgOnStart = 3;

	/**
	 * Start sets STATE_DOWNING; only Stop(true) sets STATE_IDLE, which silences all later
	 * callbacks from that thread.
	 */
	enum DOWNLOAD_STATE {
		STATE_IDLE, STATE_DOWNING
	}

	/**
	 * Built with the no-argument Handler constructor, so it posts to the Looper of the thread that
	 * called setUseHandler. msg.obj is the Object[] from sendMsg: task, thread, then the callback
	 * arguments. The state is rechecked here because the task may have been stopped between
	 * posting and delivery.
	 */
	private static class dl_handler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			try {
				Object[] parm = (Object[]) msg.obj;
				MyDownloadTask task = (MyDownloadTask) parm[0];
				MyDownloadTask.MyDownloadThread thread = (MyDownloadTask.MyDownloadThread) parm[1];
				synchronized (task.stateObj) {
					if (thread.downState != DOWNLOAD_STATE.STATE_DOWNING) {
						return;
					}
					switch (msg.what) {
					case MsgOnFail:
						// For failures parm[2] is the dl_result and parm[3] the dl_info; the other
						// callbacks take only the dl_info at parm[2].
						task.task.onFail((dl_result) parm[2], (dl_info) parm[3]);
						break;
					case MsgOnDoing:
						task.task.onDoing((dl_info) parm[2]);
						break;
					case MsgOnSuccess:
						task.task.onSuccess((dl_info) parm[2]);
						break;
					case MsgOnStart:
						task.task.onStart((dl_info) parm[2]);
						break;
					}
				}
			} catch (Exception e) {
			}
		}
	}

	dl_handler handler = null;

	/**
	 * Callers check handler for null first; the varargs array becomes msg.obj unchanged.
	 */
	void sendMsg(int type, Object... parm) {
		Message msg = handler.obtainMessage();
		msg.what = type;
		msg.obj = parm;
		handler.sendMessage(msg);
	}

	dl_db dm = null;
	Context context = null;

	public dl_manager(Context context) {
		this.context = context;
	}

	/**
	 * A value of zero or less means no limit: maxConnCount caps running threads and maxListCount
	 * caps registered tasks.
	 */
	private int maxConnCount = 0;
	private int maxListCount = 0;
	private int connectTimeout = 10000;
	private int readTimeout = 60000;
	/**
	 * Scale used by getProgress; 100 gives percent and 1000 gives tenths of a percent.
	 */
	private int maxProgress = 100;
	private int recvBufSize = 50 * 1024;

	private Object listObj = new Object();
	private List<String> urlList = new ArrayList<String>();
	private List<MyDownloadTask> downList = new ArrayList<MyDownloadTask>();
	private String downloadDir;

	public void setMaxTaskCount(int count) {
		maxListCount = count;
	}

	public void setDownloadPath(String path) {
		if (path != null) {
			if (!path.endsWith("/"))
				path += "/";
			downloadDir = path;
		}
	}

	public void setDataBasePath(String path) {
		dm = new dl_db(path, false);
	}

	/**
	 * The Handler constructor throws on a thread without a Looper; that exception is swallowed and
	 * handler keeps its previous value.
	 */
	public void setUseHandler(boolean use) {
		if (use) {
			try {
				handler = new dl_handler();
			} catch (Exception e) {
			}
		} else {
			handler = null;
		}
	}

	public void setMaxProgress(int value) {
		if (value > 0) {
			maxProgress = value;
		}
	}

	public void setRecvBufSize(int value) {
		recvBufSize = value;
	}

	public void setMaxConnectionCount(int value) {
		maxConnCount = value;
	}

	public void setReadTimeout(int value) {
		readTimeout = value;
	}

	public void setConnectTimeout(int value) {
		connectTimeout = value;
	}

	public int getTaskCount() {
		synchronized (listObj) {
			return downList.size();
		}
	}

	/**
	 * A live task's info is preferred over the stored record, and the same instance the worker
	 * keeps updating is returned. A missing file with progress, a finished download whose file
	 * length differs, or, when checkMD5 is set, a hash mismatch resets curBytes to 0 and persists
	 * it, so the next start downloads from scratch. The file checks and hashing run after listObj
	 * is released.
	 */
	public dl_info getTaskInfo(String url, boolean checkMD5) {
		try {
			dl_info pkgInfo = null;
			synchronized (listObj) {
				int idx = urlList.indexOf(url);
				if (idx < 0) {
					pkgInfo = dm.getPkg(url);
					if (pkgInfo == null) {
						return null;
					}
				} else {
					MyDownloadTask task = downList.get(idx);
					pkgInfo = task.info;
					pkgInfo.setCallbackList(task.task.callbackList);
				}
			}

			File file = new File(pkgInfo.getFilePath());
			if (!file.exists() && pkgInfo.getCurBytes() != 0) {
				pkgInfo.setCurBytes(0);
				dm.updatePkg(pkgInfo);
			} else if (pkgInfo.IsDownloadSuccess() && file.length() != pkgInfo.getCurBytes()) {
				pkgInfo.setCurBytes(0);
				dm.updatePkg(pkgInfo);
			} else if (checkMD5 && pkgInfo.IsDownloadSuccess() && pkgInfo.getMD5() != null
					&& !pkgInfo.getMD5().equalsIgnoreCase(DlMethod.getMD5String(pkgInfo.getFilePath()))) {
				pkgInfo.setCurBytes(0);
				dm.updatePkg(pkgInfo);
			}
			return pkgInfo;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The fields of a live task are overwritten and its json merged; pkg is persisted whether or
	 * not the task is live.
	 */
	public dl_result updateTaskInfo(dl_info pkg) {
		try {
			synchronized (listObj) {
				int idx = urlList.indexOf(pkg.getURL());
				if (idx >= 0) {
					MyDownloadTask task = downList.get(idx);
					task.info.setID(pkg.getID());
					task.info.setTotalBytes(pkg.getTotalBytes());
					task.info.setCurBytes(pkg.getCurBytes());
					task.info.setFilePath(pkg.getFilePath());
					task.info.setMD5(pkg.getMD5());
					task.task.url = pkg.getURL();
					task.task.params = pkg.getParams();
					mergeJson(task.task.json, pkg.json);
					task.info.json = task.task.json;
				}
			}
			dm.updatePkg(pkg);
			return dl_result.OK;
		} catch (Exception e) {
			return dl_result.FAIL_EXCEPTION;
		}
	}

	/**
	 * If the URL is already registered, its json and callbacks are merged in and EXISTS is
	 * returned. FULL is returned once maxListCount tasks exist. Otherwise the stored record is
	 * reused, and its file path replaces task.path so a resume writes to the same file; if there
	 * is no record, a new one is inserted, with one retry when no ID comes back.
	 */
	public dl_result startTask(dl_task task) {
		try {
			dl_info pkgInfo = null;
			synchronized (listObj) {
				int idx = urlList.indexOf(task.url);
				if (idx >= 0) {
					MyDownloadTask down = downList.get(idx);
					mergeJson(down.info.json, task.json);
					down.task.json = down.info.json;
					for (Map.Entry<String, dl_cb> item : task.callbackList.entrySet()) {
						down.task.callbackList.put(item.getKey(), item.getValue());
					}
					return dl_result.EXISTS;
				} else if (maxListCount > 0 && urlList.size() == maxListCount) {
					return dl_result.FULL;
				} else {
					pkgInfo = dm.getPkg(task.url);
					if (pkgInfo == null) {
						pkgInfo = new dl_info();
						pkgInfo.setURL(task.url);
						Integer pkgID = dm.insertPkg(pkgInfo, task.useQueue);
						if (pkgID == null) {
							pkgID = dm.insertPkg(pkgInfo, task.useQueue);
						}
					} else {
						task.path = pkgInfo.getFilePath();
					}

				}
			}
			pkgInfo.setFilePath(task.path);
			pkgInfo.setCallbackList(task.callbackList);

			MyDownloadTask down = new MyDownloadTask();
			down.isWifi = DlMethod.IsWifiConnected(context);
			down.task = task;

			synchronized (down.snapObj) {
				down.info = pkgInfo;
			}

			// Without an explicit path the file name is the MD5 of the URL inside downloadDir, and
			// that path is written back to the task.
			if (task.path != null) {
				down.info.setFilePath(task.path);
			} else {
				down.info.setFilePath(downloadDir + DlMethod.MD5(task.url));
				down.task.setPath(pkgInfo.getFilePath());
			}

			mergeJson(down.info.json, task.json);
			down.task.json = down.info.json;
			down.info.setParams(down.task.params);

			// The task is added to both lists before Start so Result can find its index. With a
			// queue, the task starts only if the count including it is within maxConnCount. For
			// example, with maxConnCount 2, a third task is left in the WAIT state until Stop on a
			// running task starts it.
			synchronized (listObj) {
				urlList.add(task.url);
				downList.add(down);

				if (task.useQueue) {
					if (maxConnCount <= 0 || urlList.size() <= maxConnCount) {
						down.Start();
					} else {
						pkgInfo.setDownloadState(dl_info.DOWNLOAD_STATE_TYPE_KEY_WAIT);
					}
				} else {
					down.Start();
				}
			}
			dm.updatePkg(pkgInfo);
			return dl_result.OK;

		} catch (Exception e) {
			return dl_result.FAIL_EXCEPTION;
		}
	}

	/**
	 * Every key of src overwrites the same key in dst; a self-merge is skipped, and org.json's
	 * names() returns null for an empty object.
	 */
	void mergeJson(JSONObject dst, JSONObject src) throws JSONException {
		if (src == dst)
			return;
		JSONArray names = src.names();
		if (names == null)
			return;

		for (int i = 0; i < names.length(); i++) {
			String key = (String) names.get(i);
			if (dst.has(key)) {
				dst.remove(key);
			}
			dst.put(key, src.get(key));
		}
	}

	public dl_result stopTask(String url) {
		return stopTask(url, false);
	}

	/**
	 * Stop(true) is called after the task is removed from both lists, so its thread delivers no
	 * more callbacks. The finally block runs even for NOT_EXISTS, so clear still deletes the file
	 * and the stored record of a task that is no longer running.
	 */
	public dl_result stopTask(String url, boolean clear) {
		try {
			try {
				synchronized (listObj) {
					int idx = urlList.indexOf(url);
					if (idx < 0) {
						return dl_result.NOT_EXISTS;
					}
					MyDownloadTask down = downList.get(idx);
					urlList.remove(idx);
					downList.remove(idx);
					down.Stop(true);
				}
				return dl_result.OK;
			} finally {
				if (clear) {
					dl_info pkgInfo = dm.getPkg(url);
					if (pkgInfo != null) {
						(new File(pkgInfo.getFilePath())).delete();
						dm.deletePkg(url);
					}
				}
			}
		} catch (Exception e) {
			return dl_result.FAIL_EXCEPTION;
		}
	}

	/**
	 * Live infos come first; stored ones are appended only when contains, using dl_info equality,
	 * finds no match.
	 */
	public List<dl_info> getTaskList() {
		List<dl_info> pkgList = dm.getPkgList();
		List<dl_info> downInfo = new ArrayList<dl_info>();
		synchronized (listObj) {
			for (MyDownloadTask task : downList) {
				downInfo.add(task.info);
			}
		}
		for (dl_info item : pkgList) {
			if (!downInfo.contains(item))
				downInfo.add(item);
		}
		return downInfo;
	}

	/**
	 * Each task is stopped while the lists still hold all entries; the lists are cleared
	 * afterwards.
	 */
	public void stopAllTask() {
		synchronized (listObj) {
			for (MyDownloadTask task : downList) {
				task.Stop(true);
			}
			downList.clear();
			urlList.clear();
		}
	}

	/**
	 * Pairs a dl_task with its dl_info and at most one worker thread. snapObj guards the byte
	 * counters and hash the worker reads and writes in info; stateObj orders downState changes
	 * against callback delivery.
	 */
	private class MyDownloadTask {
		private class MyDownloadThread extends Thread {

			private DOWNLOAD_STATE downState = DOWNLOAD_STATE.STATE_IDLE;
			/**
			 * Time of the last connection attempt; Waiting uses it to space retries.
			 */
			long lastTry = 0;

			/**
			 * Does nothing once the thread is idle. Otherwise it removes the task from both lists
			 * and calls Stop(false), which keeps downState at DOWNING so the final callback below
			 * still fires and may start a queued task.
			 */
			private void Result(boolean success, dl_result result) {
				synchronized (stateObj) {
					if (downState != DOWNLOAD_STATE.STATE_DOWNING) {
						return;
					}
				}

				try {
					synchronized (listObj) {
						int idx = urlList.indexOf(task.url);
						if (idx >= 0) {
							urlList.remove(idx);
							downList.remove(idx);
						}
						Stop(false);
					}
				} catch (Exception e) {
				}

				try {
					if (success) {
						if (handler != null) {
							sendMsg(MsgOnSuccess, MyDownloadTask.this, this, info);
						} else {
							synchronized (stateObj) {
								if (downState == DOWNLOAD_STATE.STATE_DOWNING) {
									task.onSuccess(info);
								}
							}
						}
					} else {
						if (handler != null) {
							sendMsg(MsgOnFail, MyDownloadTask.this, this, result, info);
						} else {
							synchronized (stateObj) {
								if (downState == DOWNLOAD_STATE.STATE_DOWNING) {
									task.onFail(result, info);
								}
							}
						}
					}
				} catch (Exception e) {
				}
			}

			/**
			 * Keeps attempts at least connectTimeout apart. For example, with connectTimeout 10000
			 * and the last try 3000 ms ago, it sleeps 7000 ms. If the sleep is interrupted, as
			 * Stop does, it busy-waits for the rest of the interval instead.
			 */
			void Waiting() {
				long curTick = System.currentTimeMillis();
				if (curTick > lastTry) {
					try {
						long dur = connectTimeout - (curTick - lastTry);
						if (dur > 0)
							Thread.sleep(dur);
					} catch (Exception e) {
						while (System.currentTimeMillis() > lastTry && System.currentTimeMillis() - lastTry < connectTimeout) {
						}
					}
				}
				lastTry = System.currentTimeMillis();
			}

			/**
			 * Returns -1 when the total is unknown and 0 for an empty total. For example, 2500 of
			 * 10000 bytes with maxProgress 100 gives 25; the long multiplication comes before the
			 * division.
			 */
			final int getProgress(long curBytes, long totalBytes) {
				if (totalBytes < 0) {
					return -1;
				} else if (totalBytes == 0) {
					return 0;
				} else {
					return (int) (curBytes * maxProgress / totalBytes);
				}
			}

			public void run() {
				InputStream input = null;
				RandomAccessFile randFile = null;
				HttpURLConnection conn = null;
				String url = null;
				String fileMD5 = null;
				String retMD5 = null;

				try {
					if (DlMethod.IsNetworkAvailable(context) == false) {
						Result(false, dl_result.FAIL_NET);
						return;
					}

					try {
						if (handler != null) {
							sendMsg(MsgOnStart, MyDownloadTask.this, this, info);
						} else {
							synchronized (stateObj) {
								if (downState == DOWNLOAD_STATE.STATE_DOWNING) {
									task.onStart(info);
								} else {
									return;
								}
							}
						}
					} catch (Exception e) {
					}

					long curOffset;
					long maxOffset;
					int curProgress;
					long curTime;
					String filePath;
					synchronized (snapObj) {
						curOffset = info.getCurBytes();
						maxOffset = info.getTotalBytes();
						fileMD5 = info.getMD5();
						filePath = info.getFilePath();
					}

					curProgress = getProgress(curOffset, maxOffset);
					curTime = System.currentTimeMillis();
					// Back-dating lastTry lets the first Waiting call return without sleeping.
					lastTry = curTime - connectTimeout;

					// Retries until the transfer ends or no data arrives within readTimeout
					while (true) {
						try {
							Waiting();

							if (isWifi && !DlMethod.IsWifiConnected(context)) {
								throw new Exception();
							}

							// The URL is resolved once and reused on every retry. A non-HTTP
							// answer from onUrl leaves the loop, which ends in FAIL_EXCEPTION
							// unless the stored counters already show a complete file.
							if (url == null) {
								if (task.callbackList.size() == 0) {
									synchronized (snapObj) {
										url = info.getURL();
									}
								} else {
									try {
										url = task.onUrl(info);
										if (url != null && !url.startsWith("http://") && !url.startsWith("https://")) {
											break;
										}
									} catch (Exception e) {
										url = null;
									}
								}
							}

							// A missing URL counts as a failed attempt and is retried until
							// readTimeout passes without data.
							if (url == null) {
								throw new Exception();
							} else if (maxOffset != 0 && new File(filePath).exists()) {
								// Resume a partially downloaded file
								String dlUrl = task.getParams == null ? url : url + task.getParams;
								// The first request has no Range header; it checks that the
								// server's full length still equals the stored total. Setting
								// maxOffset to 0 on any mismatch makes the next attempt take the
								// fresh-download branch.
								conn = DlMethod.HttpPostEx(context, dlUrl, connectTimeout, readTimeout, task.postParams);
								int resultCode = conn.getResponseCode();

								// A 404 while the network is up ends the retries.
								if (DlMethod.IsNetworkAvailable(context) && resultCode == HttpURLConnection.HTTP_NOT_FOUND) {
									break;
								}

								int contentLen = conn.getContentLength();
								// getContentLength returns -1 when the length is unknown, so only
								// a zero length or a real mismatch fails here.
								if (contentLen == 0) {
									throw new Exception();
								} else if (contentLen >= 0 && maxOffset != contentLen) {
									maxOffset = 0;
									throw new Exception();
								}

								// A file already at full size skips the ranged request; a larger
								// one is treated as corrupt and restarted.
								if (curOffset >= maxOffset && maxOffset >= 0) {
									if (curOffset > maxOffset) {
										maxOffset = 0;
										throw new Exception();
									}
								} else {
									conn.disconnect();
									// For example, 4000 of 10000 bytes expects a 6000-byte
									// response. If the total is still unknown (-1), it becomes
									// curOffset plus the length returned.
									conn = DlMethod.HttpPostEx(context, dlUrl, connectTimeout, readTimeout, task.postParams, "Range", "bytes=" + curOffset + "-");
									resultCode = conn.getResponseCode();

									if (DlMethod.IsNetworkAvailable(context) && resultCode == HttpURLConnection.HTTP_NOT_FOUND) {
										break;
									}

									contentLen = conn.getContentLength();
									if (maxOffset < 0) {
										if (contentLen > 0) {
											maxOffset = curOffset + contentLen;
										}
									} else if (contentLen >= 0) {
										if (maxOffset != curOffset + contentLen) {
											maxOffset = 0;
											throw new Exception();
										}
									}
								}

								// The returned hash must equal the stored one; a header present
								// when no hash is stored also forces a restart.
								retMD5 = conn.getHeaderField("Content-MD5");
								if (retMD5 != null) {
									if (!retMD5.equalsIgnoreCase(fileMD5)) {
										maxOffset = 0;
										throw new Exception();
									} else {
										fileMD5 = retMD5;
									}
								}

								// The file was already complete, so it runs onFinish and the hash
								// check without reading a body; failure of either restarts from
								// zero.
								if (curOffset > 0 && curOffset == maxOffset) {
									synchronized (stateObj) {
										if (downState == DOWNLOAD_STATE.STATE_DOWNING && task.callbackList.size() != 0) {
											if (dl_result.OK != task.onFinish(info)) {
												maxOffset = 0;
												throw new Exception();
											}
										}
									}
									if (fileMD5 != null && !fileMD5.equalsIgnoreCase(DlMethod.getMD5String(filePath))) {
										maxOffset = 0;
										throw new Exception();
									}
									Result(true, dl_result.OK);
									return;
								}

							} else {
								// The fresh download follows one absolute Location redirect
								// itself, without resending postParams, and then restarts the
								// counters from the new response.
								String dlUrl = task.getParams == null ? url : url + task.getParams;
								conn = DlMethod.HttpPostEx(context, dlUrl, connectTimeout, readTimeout, task.postParams);
								int resultCode = conn.getResponseCode();

								if (DlMethod.IsNetworkAvailable(context) && resultCode == HttpURLConnection.HTTP_NOT_FOUND) {
									break;
								}

								String location = conn.getHeaderField("Location");
								if (location != null && (location.startsWith("https://") || location.startsWith("http://"))) {
									conn.disconnect();
									conn = DlMethod.HttpPostEx(context, location, connectTimeout, readTimeout, null);
									resultCode = conn.getResponseCode();

									if (DlMethod.IsNetworkAvailable(context) && resultCode == HttpURLConnection.HTTP_NOT_FOUND) {
										break;
									}
								}

								curProgress = 0;
								curOffset = 0;
								maxOffset = conn.getContentLength();
								if (maxOffset == 0) {
									throw new Exception();
								}

								fileMD5 = conn.getHeaderField("Content-MD5");
							}

							// The counters are published before writing so readers of info see the
							// new total and hash.
							synchronized (snapObj) {
								info.setCurBytes(curOffset);
								info.setTotalBytes(maxOffset);
								info.setMD5(fileMD5);
							}

							int pos = filePath.lastIndexOf("/");
							(new File(filePath.substring(0, pos))).mkdirs();
							File downFile = new File(filePath);
							randFile = new RandomAccessFile(downFile, "rw");
							// HttpURLConnection throws here for error statuses, which ends the
							// retries.
							try {
								input = conn.getInputStream();
							} catch (Exception e) {
								break;
							}

							// Leftover bytes beyond the expected total are cut off.
							if (maxOffset > 0 && randFile.length() > maxOffset) {
								randFile.setLength(maxOffset);
							}

							randFile.seek(curOffset);
							byte[] buf = new byte[recvBufSize];
							// A total of -1 means reading continues until the stream ends.
							while (curOffset < maxOffset || maxOffset < 0) {
								int readlen = input.read(buf, 0, buf.length);
								if (readlen > 0) {
									// A file deleted mid-transfer, for example by stopTask with
									// clear, aborts this attempt.
									if (!downFile.exists()) {
										throw new Exception();
									}

									try {
										randFile.write(buf, 0, readlen);
									} catch (Exception e) {
										break;
									}

									curOffset += readlen;
									synchronized (snapObj) {
										info.setCurBytes(curOffset);
									}
									curTime = System.currentTimeMillis();

									int newProgress = getProgress(curOffset, maxOffset);
									// Callbacks and persistence happen only when the progress step
									// changes, or on every chunk when the total is unknown. With
									// maxProgress 100 and a 1 MB file that is about every 10 KB.
									if (curProgress != newProgress || maxOffset < 0) {
										curProgress = newProgress;
										try {
											synchronized (stateObj) {
												// A stopped task stops reading; the Result calls
												// that follow then do nothing.
												if (downState != DOWNLOAD_STATE.STATE_DOWNING) {
													break;
												}

												if (handler != null) {
													sendMsg(MsgOnDoing, MyDownloadTask.this, this, info);
												} else {
													task.onDoing(info);
												}
											}
										} catch (Exception e) {
										}

										dm.updatePkg(info);
									}
								} else {
									// The end of a body of unknown length: what was read is all of it
									if (maxOffset < 0) {
										maxOffset = curOffset;
									}
									break;
								}
							}

							// A normal end of the transfer closes everything and leaves the retry
							// loop; the finally block then sees null references.
							randFile.close();
							randFile = null;
							input.close();
							input = null;
							conn.disconnect();
							conn = null;
							break;
						} catch (Exception e) {
							// curTime moves forward on every chunk, so this gives up only after
							// readTimeout passes with no data received.
							long curTick = System.currentTimeMillis();
							if (curTick - curTime > readTimeout) {
								break;
							}
						} finally {
							try {
								if (randFile != null) {
									randFile.close();
									randFile = null;
								}
							} catch (Exception e) {
							}

							try {
								if (input != null) {
									input.close();
									input = null;
								}
							} catch (Exception e) {
							}

							try {
								if (conn != null) {
									conn.disconnect();
									conn = null;
								}
							} catch (Exception e) {
							}
						}
					}

					// Complete: run the finish callback and verify the hash
					if (curOffset > 0 && curOffset == maxOffset) {
						// onFinish runs only when callbacks are registered. A finish failure or a
						// hash mismatch zeroes curBytes so the next start downloads again.
						boolean failed = false;
						synchronized (stateObj) {
							if (downState == DOWNLOAD_STATE.STATE_DOWNING && task.callbackList.size() != 0) {
								if (dl_result.OK != task.onFinish(info)) {
									failed = true;
								}
							}
						}
						if (failed) {
							synchronized (snapObj) {
								info.setCurBytes(0);
							}
							Result(false, dl_result.FAIL_FINISH);
							return;
						} else if (fileMD5 != null && !fileMD5.equalsIgnoreCase(DlMethod.getMD5String(info.getFilePath()))) {
							synchronized (snapObj) {
								info.setCurBytes(0);
							}
							Result(false, dl_result.FAIL_HASH);
							return;
						}
						Result(true, dl_result.OK);
						return;
					}

					// A 404, a non-HTTP URL, a stop or a timeout all end here; Result ignores the
					// call if the task was stopped.
					Result(false, dl_result.FAIL_EXCEPTION);
					return;
				} catch (Exception e) {
					Result(false, dl_result.FAIL_EXCEPTION);
					return;
				}
			}
		}

		private MyDownloadThread thread = null;

		dl_task task;
		dl_info info;

		private Object snapObj = new Object();
		private Object stateObj = new Object();

		/**
		 * Recorded at start; if the task began on Wi-Fi and Wi-Fi drops, each attempt fails until
		 * it returns or readTimeout passes.
		 */
		boolean isWifi;

		/**
		 * Does nothing while a thread exists. STATE_DOWNING is set before the thread starts so
		 * run's first state check passes.
		 */
		public void Start() {
			try {
				if (thread == null) {
					info.setDownloadState(dl_info.DOWNLOAD_STATE_TYPE_KEY_DOING);
					thread = new MyDownloadThread();
					thread.downState = DOWNLOAD_STATE.STATE_DOWNING;
					thread.setPriority(Thread.MIN_PRIORITY);
					thread.start();
				}
			} catch (Exception e) {
			}
		}

		/**
		 * Persists info and marks it stopped. If the thread was running and the queue is at its
		 * limit, it starts the task at index maxConnCount - 1. Because callers remove this task
		 * first, that index is the first waiting task: with limit 2 and three tasks, removing one
		 * leaves the waiting task at index 1. stop=true silences callbacks, while false lets
		 * Result still report, and interrupt wakes a sleeping Waiting.
		 */
		public void Stop(boolean stop) {
			try {
				dm.updatePkg(info);
			} catch (Exception e) {
			}

			if (thread != null) {
				info.setDownloadState(dl_info.DOWNLOAD_STATE_TYPE_KEY_STOP);
				try {
					synchronized (stateObj) {
						if (thread.downState == DOWNLOAD_STATE.STATE_DOWNING) {
							if (info.getID() >= 0 && urlList.size() >= maxConnCount && maxConnCount > 0) {
								MyDownloadTask down = downList.get(maxConnCount - 1);
								down.Start();
							}

							if (stop) {
								thread.downState = DOWNLOAD_STATE.STATE_IDLE;
							}
						}
					}
					thread.interrupt();
				} catch (Exception e) {
				}
				thread = null;
			}
		}
	}
}
