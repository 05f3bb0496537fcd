/*
 * Shows a remote page in a WebView and, when the page navigates to a URL containing "type=down",
 * takes a title, tag and upload URL from that URL and lets the user pick a picture from the
 * gallery or the camera. The picked picture goes into the shared image field, is saved as a JPEG
 * under pic_path, and is shown in a popup. Pressing OK there broadcasts the file details to an
 * upload service and shows a progress dialog through the handler. When the service's finish
 * broadcast arrives, the same popup buttons become Share and Save, chosen by the flag field, and
 * Share sends the uploaded link as plain text.
 */
package com.brivelio.photo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class JokesWebView extends Activity {

	private WebView mWebView;
	/**
	 * Broadcast action that hands a new file to the upload service; addFileToUploadService fills
	 * in its extras.
	 */
	private static final String ACTION = "com.brivelio.photo.action.NEW_FILE";
	/**
	 * Action the upload service broadcasts when it finishes; UploadList is registered for it in
	 * onCreate.
	 */
	private static final String ACTION_ALL = "com.brivelio.photo.action.UPLOAD_ALL_FINISH";
	/**
	 * Sent as the WHO extra with every upload request.
	 */
	private static final String ACTION_ALL_WHO = "3";
	/**
	 * pic_title, pic_http and pic_tag are filled from a download URL in MyWebClient and passed on
	 * in addFileToUploadService.
	 */
	private String pic_title;
	private String pic_http;
	private String pic_tag;
	private static final int DIALOG1 = 1;
	/**
	 * Directory saveImageFile writes into; paths sent to the upload service are this directory
	 * plus a millisecond-timestamp name and ".jpg".
	 */
	final String pic_path = "/sdcard/Pictrue/";
	/**
	 * Link published by the upload service after a successful upload; sendSMS shares it.
	 */
	private String pic_save_http;
	private String pic_more_http;
	private static final String URL_MARKET = "market://search?q=pub:example.publisher";

	public static final String IMAGE_CAPTURE_NAME = "cameraTmp";
	public static final String SDCARD_ROOT_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
	public static final String SAVE_PATH_IN_SDCARD = "/Pictrue/"; 

	/**
	 * Current picture: replaced by each gallery or camera result and by the service's image after
	 * an upload, and read by save and share.
	 */
	Bitmap image;
	ImageView upload_image;
	public ProgressDialog pd;
	/**
	 * False while the popup offers upload and cancel; the receiver sets it true after a successful
	 * upload so the same two buttons mean share and save.
	 */
	boolean flag;
	Button btnOKorShare;
	Button btnCancelorSave;
	/**
	 * File path of the current picture, sent as the ADDFILEPATH extra.
	 */
	private String path;
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	/**
	 * Runs the codes posted by sendAnMessage on the main thread: 0 shows the upload progress
	 * dialog, 1 and -1 close it, 2 shares, 3 saves. pd is only assigned in startProgress, so codes
	 * 1 and -1 need a 0 before them.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				startProgress();
				break;
			case 1:
				pd.dismiss();
				break;
			case 2:
				share();
				break;
			case 3:
				save();
				break;
			case -1:
				pd.dismiss();
				break;
			default:
				break;
			}
		}

	};

	public void startProgress() {
		pd = ProgressDialog.show(this, "", "uploading......");
	}

	/**
	 * Saves the image under the current time in milliseconds, then opens the share chooser; a
	 * failed save is only logged and the link is shared anyway.
	 */
	private void share() {
		long time = System.currentTimeMillis();
        String name = Long.toString(time); 
        try {
			saveImageFile(image, name);
		} catch (IOException e) {
			e.printStackTrace();
		}
		sendSMS();
	}

	/**
	 * Same save as share, but reports the outcome with a toast instead of sharing.
	 */
	private void save() {
		long time = System.currentTimeMillis();
        String name = Long.toString(time); 
        try {
			saveImageFile(image, name);
			Toast.makeText(getApplicationContext(), "Save Success", Toast.LENGTH_SHORT).show();
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), "Save Fail",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Shares the uploaded link in pic_save_http as plain text, not the image file, through the
	 * system chooser.
	 */
	private void sendSMS() { 

		Intent it = new Intent(Intent.ACTION_SEND);    
		it.setType("text/plain");             
		it.putExtra(Intent.EXTRA_TEXT, pic_save_http);   
		startActivity(Intent.createChooser(it, "Share")); 
	} 

	/**
	 * Writes bm as JPEG at quality 80 to pic_path + fileName + ".jpg"; e.g. fileName "12345" gives
	 * "/sdcard/Pictrue/12345.jpg". mkdir creates only the last directory level, and the finally
	 * closes the stream even when compression throws.
	 */
	private void saveImageFile(Bitmap bm, String fileName) throws IOException {
		if (bm == null) { // the picture could not be fetched or read
			throw new IOException("no picture");
		}
		File dirFile = new File(pic_path);
		if (!dirFile.exists()) 
		{
			dirFile.mkdir();
		}
		File myFile = new File(pic_path + fileName + ".jpg");
		BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(myFile));
		try {
			bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);
			bos.flush();
		} finally {
			bos.close();
		}
	}
	
	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// requestFeature must run before setContentView or the window throws; MyWebChromeClient
		// drives this progress bar.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.smswebview);

		mWebView = (WebView) findViewById(R.id.webview);

		WebSettings webSettings = mWebView.getSettings();
		webSettings.setSavePassword(false);//不保存密码
		webSettings.setSaveFormData(false);//不保存数据
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(false);

		mWebView.setWebChromeClient(new MyWebChromeClient());
		mWebView.setWebViewClient(new MyWebClient());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { // older WebViews let a page reach any Java class through it
			mWebView.addJavascriptInterface(new DemoJavaScriptInterface(), "apkshare");
		}
		// Start page; download links it opens are caught in MyWebClient.shouldOverrideUrlLoading.
		mWebView.loadUrl("http://tx2.photo-app.example/blue/index.php?cid=101&type=new&is_pay=1");

		// 新建一个IntentFilter对象，ACTION 为自己的自定义广播,为了跟其他应用接收的广播区别处理
		IntentFilter filter = new IntentFilter(ACTION_ALL);
		// 注册广播
		registerReceiver(UploadList, filter, UploadFileService.PERMISSION, null);
		
		this.setTitle("");

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Pairs with the registerReceiver call in onCreate; the receiver would otherwise stay
		// registered after the activity is gone.
		unregisterReceiver(UploadList);
	}

	/**
	 * Confirms every JavaScript alert at once so the page carries on with no dialog, and forwards
	 * load progress to the window's progress bar.
	 */
	final class MyWebChromeClient extends WebChromeClient {
		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			result.confirm();//回调响应,  
			return true;//返回true则表示本次提示信息由自己接管,webview不再弹出自带的对话框  
		}

		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
		@Override
		public void onProgressChanged(WebView view,
				int newProgress) {
			// WebView reports 0 to 100, while the window progress bar runs 0 to 10000, hence the
			// ×100; e.g. 45 becomes 4500.
			JokesWebView.this.getWindow().setFeatureInt(Window.FEATURE_PROGRESS,newProgress*100);
			super.onProgressChanged(view, newProgress);
		}
	}

	final class MyWebClient extends WebViewClient {

		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			try {// 捕获分割字符串时可能产生的异常
				if (url.indexOf("type=down") != -1) {// 查询url里有什么参数表明是要下载的地址
					String[] str = url.split("&");// 分割字符串取出图片信息
					int index1 = str[1].indexOf("title=");// 查询图片名称字符串位置
					pic_title = str[1].substring(index1 + 6);// 截取图片名称
					int index2 = str[2].indexOf("tag=");
					pic_tag = str[2].substring(index2 + 4);// 截取图片描述
					int index3 = str[3].indexOf("upload_url=");// 查询图片地址字符串位置
					pic_http = str[3].substring(index3 + 11);// 截取图片地址

					JokesWebView.this.selectPic();

				} else {
					view.loadUrl(url);
				}
			} catch (Exception e) {

			}
			// Returned after an exception too, so a download link with too few '&' pieces opens
			// nothing.
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}
	}

	final class DemoJavaScriptInterface {


	}

	/**
	 * Back steps through the WebView history first; only when no history is left does it show the
	 * exit prompt rather than closing.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
			mWebView.goBack();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Math.random()*10/2 lies in [0, 5), so the cast gives 0 to 4 with equal chance,
			// picking icons tg to tg5; e.g. 0.73 gives 3.65, then 3, then tg4. Every branch builds
			// the same dialog: Go opens the market search, Exit finishes the activity.
			int iconIndex = (int) (Math.random()*10/2);
			if (iconIndex == 0) {
				new AlertDialog.Builder(JokesWebView.this).setIcon(R.drawable.tg).
				setTitle("A great app you should like!").setNegativeButton("Go",

				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Uri u = Uri.parse(URL_MARKET);
						Intent it = new Intent(Intent.ACTION_VIEW,u);
						startActivity(it);
					}
				}).setPositiveButton("Exit", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						JokesWebView.this.finish();
					}
				}).show();
			} else if (iconIndex == 1) {
				new AlertDialog.Builder(JokesWebView.this).setIcon(R.drawable.tg2).
				setTitle("A great app you should like!").setNegativeButton("Go",

				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Uri u = Uri.parse(URL_MARKET);
						Intent it = new Intent(Intent.ACTION_VIEW,u);
						startActivity(it);
					}
				}).setPositiveButton("Exit", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						JokesWebView.this.finish();
					}
				}).show();
			} else if (iconIndex == 2) {
				new AlertDialog.Builder(JokesWebView.this).setIcon(R.drawable.tg3).
				setTitle("A great app you should like!").setNegativeButton("Go",

				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Uri u = Uri.parse(URL_MARKET);
						Intent it = new Intent(Intent.ACTION_VIEW,u);
						startActivity(it);
					}
				}).setPositiveButton("Exit", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						JokesWebView.this.finish();
					}
				}).show();
			} else if (iconIndex == 3) {
				new AlertDialog.Builder(JokesWebView.this).setIcon(R.drawable.tg4).
				setTitle("A great app you should like!").setNegativeButton("Go",

				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Uri u = Uri.parse(URL_MARKET);
						Intent it = new Intent(Intent.ACTION_VIEW,u);
						startActivity(it);
					}
				}).setPositiveButton("Exit", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						JokesWebView.this.finish();
					}
				}).show();
			} else if (iconIndex == 4) {
				new AlertDialog.Builder(JokesWebView.this).setIcon(R.drawable.tg5).
				setTitle("A great app you should like!").setNegativeButton("Go",

				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Uri u = Uri.parse(URL_MARKET);
						Intent it = new Intent(Intent.ACTION_VIEW,u);
						startActivity(it);
					}
				}).setPositiveButton("Exit", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						JokesWebView.this.finish();
					}
				}).show();
			} else {
				new AlertDialog.Builder(JokesWebView.this).setIcon(R.drawable.tg).
				setTitle("A great app you should like!").setNegativeButton("Go",

				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Uri u = Uri.parse(URL_MARKET);
						Intent it = new Intent(Intent.ACTION_VIEW,u);
						startActivity(it);
					}
				}).setPositiveButton("Exit", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						JokesWebView.this.finish();
					}
				}).show();
			}
			// Consumed so the default back handling, which would finish the activity, does not
			// also run.
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	

	public int getDisplayWidth() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels;
	}
	
	/**
	 * Shows the current image with two buttons whose meaning depends on flag, reset here so each
	 * new picture starts in upload mode. The popup is 450×600 on displays wider than 320 pixels,
	 * else 300×400, and the final true makes it focusable.
	 */
	private void showPopupWindow(Context context, View parent) {

		flag = false;
		// 在弹出层显示输入内容
		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View vPopupWindow = layoutInflater.inflate(R.layout.upload_pop, null,
				false);

		vPopupWindow.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.view_style));

		final PopupWindow pw;
		if (getDisplayWidth() > 320) {
			pw = new PopupWindow(vPopupWindow, 450, 600, true);
		} else {
			pw = new PopupWindow(vPopupWindow, 300, 400, true);
		}

		upload_image = (ImageView) vPopupWindow
				.findViewById(R.id.upload_image);
		upload_image.setImageBitmap(image);
		final PopupWindow window = pw;

		btnOKorShare = (Button) vPopupWindow.findViewById(R.id.upload_OK);
		btnOKorShare.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// After an upload this shares and closes. Before it, this shows progress and
				// broadcasts the file while keeping the popup open so the receiver can relabel its
				// buttons.
				if (flag == true) {
					sendAnMessage(2);
					window.dismiss();
				} else {
					sendAnMessage(0);
					addFileToUploadService();
				}
			}
		});

		btnCancelorSave = (Button) vPopupWindow
				.findViewById(R.id.upload_Cancel);
		btnCancelorSave.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// After an upload this saves a copy first; in both modes the popup closes.
				if (flag == true) {
					sendAnMessage(3);
					window.dismiss();
				} else {
					window.dismiss();
				}
			}
		});

		pw.showAtLocation(parent, Gravity.CENTER, 0, 0);

	}


	/**
	 * Offers the gallery (request code 1), the camera (request code 2) or cancel; the results come
	 * back in onActivityResult.
	 */
	private void showSelectWindow(Context context, View parent) {

		// 在弹出层显示输入内容
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View vPopupWindow = layoutInflater.inflate(R.layout.select_pop, null, false);

		vPopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.view_style));

		final PopupWindow pw;
		if (getDisplayWidth() > 320) {
			pw = new PopupWindow(vPopupWindow, 350, 450, true);
		} else {
			pw = new PopupWindow(vPopupWindow, 250, 300, true);
		}
		final PopupWindow window = pw;

		Button btn1 = (Button) vPopupWindow.findViewById(R.id.select_albums);
		btn1.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(intent, 1);
				window.dismiss();

			}

		});

		Button btn2 = (Button) vPopupWindow.findViewById(R.id.select_camera);
		btn2.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// Only with mounted external storage is the camera told to write to the fixed
				// capture file; without it the camera returns a thumbnail in the "data" extra,
				// which case 2 of onActivityResult checks first.
				if (isHasSdcard()) 
				{
					File path = new File(SDCARD_ROOT_PATH +SAVE_PATH_IN_SDCARD);
					if (!path.exists()){
						path.mkdirs();
					}
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(SDCARD_ROOT_PATH +SAVE_PATH_IN_SDCARD,IMAGE_CAPTURE_NAME)));
				}
				startActivityForResult(intent, 2);
				window.dismiss();
			}
		});

		Button btn3 = (Button) vPopupWindow.findViewById(R.id.select_Cancel);
		btn3.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				window.dismiss();
			}
		});

		pw.showAtLocation(parent, Gravity.CENTER, 0, 0);

	}

	/**
	 * True only for MEDIA_MOUNTED, so read-only or missing storage both give false.
	 */
	public static boolean isHasSdcard() {
		String status = Environment.getExternalStorageState();
		if (status.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}

	 /**
	  * Decodes the file at roughly 200 pixels high in two passes, bounds first, then a sample.
	  * E.g. outHeight 1100 gives be 5 with remainder 100; 100/200 is 0.5, so be becomes 6. Height
	  * 90 gives be 0 with 0.45 left, which is below 0.5, so be is then forced to 1.
	  */
	 private void getImage(String path){
	    	int maxH = 200;         //默认的最大显示高度
	    	BitmapFactory.Options opts = new BitmapFactory.Options();               //获取缩放后的图片
	    	opts.inJustDecodeBounds = true;                                                     //设置该属性为true，BitmapFactory不会加载图片，但却能获取到图片尺寸等信息
	    	image = BitmapFactory.decodeFile(path,opts);        //取得图片
	    	int be = (int)((float)opts.outHeight /maxH);                       //得到缩放比例
	    	int ys = opts.outHeight%maxH;                                       //取得余数
	    	float fe = (float)ys / maxH;                                        //余缩放比例
	    	if( fe >= 0.5 ) be ++;                                              //余缩放大于0.5就多缩放一次
	    	if( be <= 0 ) be = 1;                                               //最小缩放至少是1，否则就会放大
	    	opts.inSampleSize = be;                                             //设置缩放比例
	    	opts.inJustDecodeBounds = false;
	    	image = BitmapFactory.decodeFile(path,opts);        //从新取得图片
	    	this.path = path;
	    }
	 
	/**
	 * Anchors the picture-source popup on the WebView.
	 */
	private void selectPic() {
		this.showSelectWindow(this, findViewById(R.id.webview));
	}
	
	/**
	 * Posting through the handler defers the dialog, share and save work until the current click
	 * or broadcast callback has returned.
	 */
	private void sendAnMessage(int i) {
		Message msg = new Message();
		msg.what = i;
		handler.sendMessage(msg);
	}

	/**
	 * Only RESULT_OK results for request codes 1 and 2 are handled, and each ends with image set,
	 * path naming a file on disk, and the popup shown. The gallery case asks the media store for
	 * the picture's file and saves its own copy when there is none. The camera case takes the
	 * thumbnail or decodes the capture file, then always saves a timestamped copy and points path
	 * at it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		ContentResolver resolver = getContentResolver();
	    if(resultCode == RESULT_OK){
	         switch(requestCode){
	         case 1 :  
	        	 Uri uri = data.getData(); 
	        	 try {
					image = MediaStore.Images.Media.getBitmap(resolver, uri);
					path = getRealPathFromURI(data.getData());
					if (path == null) { // no file behind the picked picture: keep a copy as the camera's is kept
						String copy = Long.toString(System.currentTimeMillis());
						saveImageFile(image, copy);
						path = pic_path + copy + ".jpg";
					}
					this.showPopupWindow(JokesWebView.this, findViewById(R.id.webview));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}//显得到bitmap图片  
	             break;
	         case 2 :
	        	 if (data != null && data.hasExtra("data")) {
	        		 image = (Bitmap)data.getExtras().get("data");
	        	 } else { // the camera wrote the photo to EXTRA_OUTPUT
	        		 getImage(SDCARD_ROOT_PATH + SAVE_PATH_IN_SDCARD + IMAGE_CAPTURE_NAME);
	        	 }
	        	 long time = System.currentTimeMillis();
	             String name = Long.toString(time);  
				try {
					saveImageFile(image, name);
					path = pic_path + name + ".jpg";
					this.showPopupWindow(JokesWebView.this, findViewById(R.id.webview));
				} catch (IOException e) {
					e.printStackTrace();
				} 
	        	 break;
	         }
	    }
	    super.onActivityResult(requestCode, resultCode, data);
	}
	
	//从Uri读取文件的真实路径
	private String getRealPathFromURI(Uri contentUri) {  
	    // Returns null when there is no cursor, no DATA column or no row; case 1 of
	    // onActivityResult then saves its own copy.
	    String[] proj = { MediaStore.Images.Media.DATA };  
	    Cursor cursor = managedQuery(contentUri, proj, null, null, null);  
	    int column_index = cursor == null ? -1 : cursor.getColumnIndex(MediaStore.Images.Media.DATA);  
	    if (column_index == -1 || !cursor.moveToFirst()) {
	    	return null;
	    }
	    return cursor.getString(column_index);  
	}  
	 
	/**
	 * The service answers with an ACTION_ALL broadcast, which UploadList handles.
	 */
	private void addFileToUploadService() {
		Intent intentAddFile = new Intent(ACTION);
		intentAddFile.putExtra("TITLE", pic_title);
		intentAddFile.putExtra("URL", pic_http);
		intentAddFile.putExtra("ADDFILEPATH", path);
		intentAddFile.putExtra("TAG", pic_tag);
		intentAddFile.putExtra("WHO", ACTION_ALL_WHO);
		sendBroadcast(intentAddFile);
	}

	/**
	 * With RESULT "YES" it switches the popup to share and save, closes the progress dialog with
	 * code 1, and takes the image and links from UploadFileService's static fields. Otherwise it
	 * keeps upload mode, shows a toast and closes the dialog with -1. It uses btnOKorShare and
	 * upload_image, which exist only after showPopupWindow has run. The RESULT extra must be
	 * present, since equals is called on it.
	 */
	private final BroadcastReceiver UploadList = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getStringExtra("RESULT").equals("YES")) {
				flag = true;
				btnOKorShare.setText("Share");
				btnCancelorSave.setText("Save");

				sendAnMessage(1);
				image = UploadFileService.image;
				upload_image.setImageBitmap(UploadFileService.image);
				pic_save_http = UploadFileService.pic_save_http;
				pic_more_http = UploadFileService.pic_more_http;
			} else {
				flag = false;
				Toast.makeText(JokesWebView.this,"The photo can not recognized, please select another one!",Toast.LENGTH_LONG).show();
				sendAnMessage(-1);
			}
		}
	};

	/**
	 * Only DIALOG1 builds a dialog; any other id returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG1:
			dialog = buildDialog1(JokesWebView.this);
			break;
		}

		return dialog;
	}

	/**
	 * The OK listener does nothing, so pressing it only dismisses the dialog.
	 */
	private Dialog buildDialog1(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Fail DownLoad");
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

			}
		});
		return builder.create();
	}
}
