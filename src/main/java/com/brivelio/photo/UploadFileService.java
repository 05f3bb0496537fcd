/*
 * Queues upload requests that arrive as broadcasts and sends each file to a server over HTTP POST,
 * then broadcasts the result to the tab that asked. The receiver appends a map to the static list
 * data and notifies it. One worker thread takes the head, and getInfo copies it into instance
 * fields. uploadFile then asks how much of the file the server holds, resumes from that offset
 * with sendFile in 2000-byte posts, and registers the file with sendWeb. On success the picture at
 * the returned URL is fetched into image before the broadcast goes out.
 */
package com.brivelio.photo;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class UploadFileService extends Service {

	private String path = null;
	private String webUrl = null;
	private String fileName;
	private String fileSize;
	private String fileInfo;
	private String userName;
	private String passWord;
	private String title;
	private String tag;
	private String who;
	/**
	 * Shared queue and monitor, always locked on itself: the receiver adds at the tail, and the
	 * worker reads and later removes index 0, so the item being uploaded stays at the head until
	 * its result is known.
	 */
	public static List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
	private static final String ACTION = "com.brivelio.photo.action.NEW_FILE";
	private static final String ACTION_NEW = "com.brivelio.photo.action.UPLOAD_NEW_FINISH";
	private static final String ACTION_POPULAR = "com.brivelio.photo.action.UPLOAD_POPULAR_FINISH";
	private static final String ACTION_ALL = "com.brivelio.photo.action.UPLOAD_ALL_FINISH";
	// held by this app alone: only it may hand files to the service or answer its tabs
	static final String PERMISSION = "com.brivelio.photo.permission.UPLOAD";
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			}
		}
	};
	private HandleThread thread;
	/**
	 * Set by sendWeb from the server reply: this one gets the PIC_URL value and pic_more_http gets
	 * the TX_ID value.
	 */
	public static String pic_save_http;
	public static String pic_more_http;
	public static Bitmap image;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION);
		// Registered with PERMISSION, so NEW_FILE broadcasts are delivered only from senders
		// holding it.
		this.registerReceiver(UploadReceiver, filter, PERMISSION, null);
		thread = new HandleThread();
		thread.start();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		this.unregisterReceiver(UploadReceiver);
		// Only clears the run flag and wakes a waiting worker; an upload already in progress still
		// runs to its end.
		thread.requestExit();
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	private void initFileInfo(Map<String, Object> cache) {
		getInfo(cache);
	}

	/**
	 * The worker thread overwrites these fields for each item. fileSize is the length in bytes as
	 * a decimal string and fileInfo is the last-modified time in milliseconds; a null path leaves
	 * all three null.
	 */
	private void getInfo(Map<String, Object> cache) {

		path = (String) cache.get("ADDFILEPATH");
		title = (String) cache.get("TITLE");
		webUrl = (String) cache.get("URL");
		tag = (String) cache.get("TAG");
		who = (String) cache.get("WHO");
		if (path != null) {
			File f = new File(path);
			fileName = f.getName();
			fileSize = Long.toString(f.length());
			fileInfo = Long.toString(f.lastModified());
		} else {
			fileName = null;
			fileSize = null;
			fileInfo = null;
		}
	}

	/**
	 * The head is removed on both success and failure, so a failed item is not retried. The
	 * picture download runs on the worker thread before the broadcast is sent.
	 */
	private void startUploadFile() {
		int res = uploadFile();

		if (res == 1) { // 成功
			synchronized (data) {
				data.remove(0);
			}

			image = getPictrue(pic_save_http);

			noticeUploadList(Integer.parseInt(who), "YES");
		} else if (res == -1) { // 失败
			synchronized (data) {
				data.remove(0);
			}

			image = null;

			noticeUploadList(Integer.parseInt(who), "NO");
		}
	}

	private int uploadFile() {
		int pointer = 0;
		String post;
		int flag;
		// send query file
		String postQuery = "VER=2.0" + '&' + "CMD=query_file" + '&' + "UID="
				+ encode(userName) + '&' + "PS=" + encode(passWord) + '&'
				+ "FILE_NAME=" + encode(fileName) + '&' + "FILE_SIZE="
				+ encode(fileSize) + '&' + "FILE_INFO=" + encode(fileInfo)
				+ "\r\n";
		// Sent as the Command-Length header so the server can tell the text header from any binary
		// data that follows. Uri.encode escapes non-ASCII characters, so this character count
		// matches the byte count.
		String commandLength = Integer.toString(postQuery.length());
		byte[] post_data = postQuery.getBytes();
		post = post(webUrl, post_data, commandLength);

		if (post != null) {
			int buf1 = post.indexOf("RES"); // 是否有成功或失败
			// The reply counts as success only when the character after "RES=" is '1'; a reply
			// with no RES counts as failure.
			char des1 = buf1 != -1 && post.startsWith("1", buf1 + 4) ? '1' : '0';
			if (des1 == '1') { // 成功
				// judge file exist or not
				int buf2 = post.indexOf("STAT"); // 判断文件是否存在
				// The character after "STAT=": '0' means the server holds none of the file.
				char des2 = post.charAt(buf2 + 5);
				if (des2 == '0') { // 不存在
					pointer = 0;
					if (sendFile(pointer) == true) {
						flag = 1;
					} else {
						flag = -1;
					}
				} else { // 存在
					int buf3 = post.indexOf("UPLOAD_SIZE");
					// Skips "UPLOAD_SIZE=" (12 characters) and the last two characters of the
					// reply. For "...&UPLOAD_SIZE=4000\r\n" this gives "4000". If 4000 is at least
					// fileSize, only sendWeb runs; otherwise sending resumes at byte 4000.
					String des3 = post.substring(buf3 + 12, post.length() - 2);
					pointer = Integer.parseInt(des3); // upload size

					if (pointer >= Integer.parseInt(fileSize)) {
						if (sendWeb() == true) {
							flag = 1;
						} else {
							flag = -1;
						}
					} else {
						if (sendFile(pointer) == true) {
							flag = 1;
						} else {
							flag = -1;
						}
					}
				}
			} else { // 失败
				flag = -1;
			}
		} else {
			flag = -1;
		}

		return flag;

	}

	/**
	 * Reads the file from pointer in chunks of up to 2000 bytes and posts each one with FILE_POS
	 * set to its start offset. A 4500-byte file sent from 0 takes posts at 0/2000, 2000/2000 and
	 * 4000/500. A null or non-success reply stops the loop and returns false without calling
	 * sendWeb. Any exception also returns false, because flag is still false at that point.
	 */
	private boolean sendFile(int pointer) {
		boolean flag = false;
		boolean returnFlag = true;

		String postHead = "VER=2.0" + '&' + "CMD=send_file" + '&' + "UID="
				+ encode(userName) + '&' + "PS=" + encode(passWord) + '&'
				+ "FILE_NAME=" + encode(fileName) + '&' + "FILE_INFO="
				+ encode(fileInfo) + '&' + "FILE_SIZE=" + encode(fileSize);
		String end = "\r\n";
		int bufferSize = 2000;
		byte[] buffer = new byte[bufferSize];
		try {
			FileInputStream fis = new FileInputStream(path);
			fis.skip(pointer);
			int length;
			while ((length = fis.read(buffer, 0, bufferSize)) != -1) {
				String filePos = Integer.toString(pointer);
				String len = Integer.toString(length);
				pointer += length;
				String post = postHead + '&' + "FILE_POS=" + filePos + '&'
						+ "LEN=" + len + end;
				String commandLength = Integer.toString(post.length());
				byte[] tmp = post.getBytes();
				// The body is the text header followed directly by the raw chunk bytes.
				byte[] content = new byte[tmp.length + length];
				System.arraycopy(tmp, 0, content, 0, tmp.length);
				System.arraycopy(buffer, 0, content, tmp.length, length);
				String res = post(webUrl, content, commandLength);
				if (res == null) {
					returnFlag = false;
					break;
				} else {
					int buf1 = res.indexOf("RES"); // 是否有成功或失败
					char des1 = buf1 != -1 && res.startsWith("1", buf1 + 4) ? '1' : '0';
					if (des1 != '1') {
						returnFlag = false;
						break;
					}
				}
			}
			fis.close();

			if (returnFlag == false) {
				return false;
			}
		} catch (Exception e) {
			return flag;
		}

		if (sendWeb() == true) {
			flag = true;
		} else {
			flag = false;
		}

		return flag;
	}

	/**
	 * Registers the sent file. The title is also sent as DESC, and several account fields are left
	 * empty. fileInfo goes without encoding; as a decimal number it needs no escaping.
	 */
	private boolean sendWeb() {
		boolean z = false;
		String postToWeb = "VER=2.0" + '&' + "CMD=upload_web" + '&'
				+ "MICAT_UID" + '=' + '&' + "MICAT_PS" + '=' + '&' + "P_ID"
				+ '=' + '&' + "UID" + '=' + '&' + "PS" + '=' + '&' + "TAG"
				+ '=' + encode(tag) + '&' + "TITLE" + '=' + encode(title) + '&'
				+ "DESC" + '=' + encode(title) + '&' + "ITEM_ID" + '='
				+ "mobile" + '&' + "FILE_NUM" + '=' + "1" + '&' + "FILE_NAME"
				+ '=' + encode(fileName) + '&' + "FILE_INFO" + '=' + fileInfo
				+ "\r\n";
		byte[] content = postToWeb.getBytes();

		String commandLength = Integer.toString(postToWeb.length());
		String str1;
		String str2;
		int index1, index2;
		String res = post(webUrl, content, commandLength);

		if (res != null) {
			int buf1 = res.indexOf("RES"); // 是否有成功或失败
			char des1 = buf1 != -1 && res.startsWith("1", buf1 + 4) ? '1' : '0';
			if (des1 == '1') { // 成功
				// Relies on field positions: the fourth '&' field holds PIC_URL= and the fifth
				// holds TX_ID=. For "RES=1&A=x&B=y&PIC_URL=u&TX_ID=t", pic_save_http becomes "u"
				// and pic_more_http becomes "t".
				String[] str = res.split("&");

				str1 = str[3];
				index1 = str1.indexOf("PIC_URL=");
				pic_save_http = str1.substring(index1 + 8);

				str2 = str[4];
				index2 = str2.indexOf("TX_ID=");
				pic_more_http = str2.substring(index2 + 6);

				z = true;
			} else {
				z = false;
			}
		} else {
			z = false;
		}

		return z;
	}

	/**
	 * Uses a new client for each call, with 20-second connect and read timeouts. It returns the
	 * URI-decoded body only for status 200; any other status or any exception gives null. The
	 * connection manager is shut down on every path.
	 */
	private String post(String uri, byte[] post_data, String commandLength) {

		String strResult;
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setSoTimeout(httpParameters, 20 * 1000);
		HttpConnectionParams.setConnectionTimeout(httpParameters, 20 * 1000);
		HttpConnectionParams.setStaleCheckingEnabled(httpParameters, true);
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpPost httpRequest = new HttpPost(uri);
		httpclient.setParams(httpParameters);
		String des = null;

		try {
			ByteArrayEntity reqEntity = new ByteArrayEntity(post_data);
			httpRequest.setHeader("Command-Length", commandLength);
			httpRequest.setEntity(reqEntity);
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				strResult = EntityUtils.toString(httpResponse.getEntity());
				des = Uri.decode(strResult);
			}
		} catch (ClientProtocolException e) {

		} catch (IOException e) {

		} catch (Exception e) {
		}
		httpclient.getConnectionManager().shutdown();

		return des;
	}

	private String encode(String src) {
		return Uri.encode(src);
	}

	private class HandleThread extends Thread {

		private Map<String, Object> cache = null;
		private boolean bRun = true;

		public void requestExit() {
			synchronized (data) {
				bRun = false;
				data.notify();
			}
		}

		@Override
		public void run() {
			// The empty check and the wait happen under the data lock, so a notify from
			// requestExit or the receiver cannot slip in between them. After waking, the loop
			// checks the queue again before taking an item.
			while (bRun) {

				synchronized (data) {
					if (data.size() <= 0) {
						try {
							if (bRun) {
								data.wait();
							}
						} catch (InterruptedException e) {
							Log.d("data", "data.wait");
						}
					} else {
						cache = data.get(0);
					}

				}

				// The upload runs outside the lock, so the receiver can keep adding items while a
				// file is being sent.
				if (cache != null) {
					// 上传文件
					initFileInfo(cache);
					startUploadFile();
					cache = null;
				}
			}
		}
	}

	/**
	 * WHO values 1, 2 and 3 select the new, popular and all finish actions; any other value sends
	 * nothing. RESULT carries "YES" or "NO".
	 */
	private void noticeUploadList(int who, String str) {
		switch (who) {
		case 1: // new
			Intent newIntent = new Intent(UploadFileService.ACTION_NEW);
			newIntent.putExtra("RESULT", str);
			sendBroadcast(newIntent);
			break;
		case 2: // popular
			Intent pIntent = new Intent(UploadFileService.ACTION_POPULAR);
			pIntent.putExtra("RESULT", str);
			sendBroadcast(pIntent);
			break;
		case 3: // all
			Intent aIntent = new Intent(UploadFileService.ACTION_ALL);
			aIntent.putExtra("RESULT", str);
			sendBroadcast(aIntent);
			break;
		}
	}

	private final BroadcastReceiver UploadReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String path = intent.getStringExtra("ADDFILEPATH");
			String title = intent.getStringExtra("TITLE");
			String url = intent.getStringExtra("URL");
			String tag = intent.getStringExtra("TAG");
			String who = intent.getStringExtra("WHO");
			int pointer = 0;

			// Extras that are missing from the intent are stored as null.
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("ADDFILEPATH", path);
			item.put("TITLE", title);
			item.put("URL", url);
			item.put("TAG", tag);
			item.put("WHO", who);
			item.put("POINTER", pointer);

			synchronized (data) {
				data.add(item);
				data.notify();
			}

		}
	};

	/**
	 * Fetches the bytes with MyHttpGet.httpGet. BitmapFactory returns null for data it cannot
	 * decode, so both no bytes and bad bytes give a null bitmap.
	 */
	private Bitmap getPictrue(String uri) {
		Bitmap result = null;
		byte[] str;

		MyHttpGet myhttpget = new MyHttpGet(uri);
		str = myhttpget.httpGet();

		if (str != null) {
			result = BitmapFactory.decodeByteArray(str, 0, str.length);
		} else {
			result = null;
		}

		return result;
	}

}
