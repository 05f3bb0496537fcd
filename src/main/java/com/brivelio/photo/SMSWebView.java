/*
 * Shows a web page in a WebView and handles its picture-upload links: a link containing
 * "type=down" supplies a title, tag and upload address and opens a chooser for the gallery or
 * camera. The chosen picture is loaded into the shared field image and its file path into path,
 * then shown in a popup whose buttons first send the upload request as a broadcast. A broadcast
 * receiver registered in onCreate gets the upload result, sets flag and relabels the same buttons
 * to Share and Save. Clicks reach the progress dialog, share and save through a Handler keyed by
 * small message codes sent from sendAnMessage.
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

public class SMSWebView extends Activity {
	private WebView mWebView;
	/**
	 * Market search opened by the "Go" button of every exit dialog in onKeyDown.
	 */
	private static final String URL_MARKET = "market://search?q=pub:sample.publisher";
	private static final int DIALOG1 = 1;
	/**
	 * File path sent to the upload broadcast as ADDFILEPATH; set by getImage or onActivityResult,
	 * never reset between picks.
	 */
	private String path;
	/**
	 * This field, pic_tag and pic_title are cut out of the last "type=down" link by MyWebClient
	 * and later put into the upload broadcast.
	 */
	private String pic_http;
	private String pic_tag;
	private String pic_title;
	/**
	 * Action of the broadcast sent by addFileToUploadService.
	 */
	private static final String ACTION = "com.brivelio.photo.action.NEW_FILE";
	public static final String IMAGE_CAPTURE_NAME = "cameraTmp";
	public static final String SAVE_PATH_IN_SDCARD = "/Pictrue/";
	public static final String SDCARD_ROOT_PATH = Environment
			.getExternalStorageDirectory().getAbsolutePath();
	/**
	 * Picture currently on screen: set from the gallery, the camera, getImage or the upload
	 * result, and written out by saveImageFile.
	 */
	Bitmap image;
	private static final String ACTION_POPULAR = "com.brivelio.photo.action.UPLOAD_POPULAR_FINISH";
	/**
	 * Sent as the WHO extra of each upload request.
	 */
	private static final String ACTION_POPULAR_WHO = "2";
	ImageView upload_image;
	/**
	 * False until a successful upload result arrives; decides whether the two popup buttons mean
	 * upload and cancel, or share and save.
	 */
	boolean flag;
	/**
	 * Created by message 0 and dismissed by messages 1 and -1, so a dismiss needs a show sent
	 * before it.
	 */
	public ProgressDialog pd;
	/**
	 * Link copied from UploadFileService after a successful upload; it is the text that sendSMS
	 * shares.
	 */
	private String pic_save_http;
	private String pic_more_http;

	/**
	 * 友盟页面时长统计（配合MobclickAgent.onPause(this)一起使用）
	 */
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	/**
	 * Runs through the handler as message 0 when the popup's first button starts an upload.
	 */
	public void startProgress() {
		pd = ProgressDialog.show(SMSWebView.this, "", "uploading......");
	}

	/**
	 * Names the saved copy after the current time in milliseconds, so repeated shares write
	 * separate files; a failed save is only printed and the link is shared anyway.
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
	 * Writes the same kind of timestamped copy as share, but reports the outcome in a toast
	 * instead of sharing.
	 */
	private void save() {
		long time = System.currentTimeMillis();
		String name = Long.toString(time);
		try {
			saveImageFile(image, name);
			Toast.makeText(getApplicationContext(), "Save Success", Toast.LENGTH_SHORT).show();
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), "Save Fail", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Shares only the text link held in pic_save_http, not the picture file; it is null until an
	 * upload has succeeded.
	 */
	private void sendSMS() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, pic_save_http);
		startActivity(Intent.createChooser(intent, "Share"));
	}

	/**
	 * Folder used by saveImageFile and by the paths built in onActivityResult, so those paths
	 * point at files it wrote.
	 */
	final String pic_path = "/sdcard/Pictrue/";

	private void saveImageFile(Bitmap bm, String fileName) throws IOException {
		if (bm == null) { // the picture could not be fetched or read
			throw new IOException("no picture");
		}
		// sdcard_root1/Pictrue(文件夹)/对应的文件名
		File dirFile = new File(pic_path);
		// mkdir creates only the last folder level, so the parent must already exist.
		if (!dirFile.exists()) {
			dirFile.mkdir();
		}
		// 创建文件
		File myFile = new File(pic_path + fileName + ".jpg");
		// For a millisecond name of 12345 the file is /sdcard/Pictrue/12345.jpg; an existing file
		// of that name is overwritten.
		BufferedOutputStream bos = new BufferedOutputStream(
				new FileOutputStream(myFile));

		try {
			// JPEG at quality 80 of 100, so the copy is recompressed and not a byte copy of the
			// source.
			bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);
			bos.flush();
		} finally {
			// Closing in finally releases the file even when compress or flush throws.
			bos.close();
		}
	}

	/**
	 * 友盟页面时长统计（配合MobclickAgent.onResume(this)一起使用）
	 */
	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}

	/** Called when the activity is first created. */
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Window features must be requested before setContentView, so this order must stay; it
		// enables the title-bar progress that onProgressChanged drives.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.smswebview);
		mWebView = (WebView) findViewById(R.id.webview);
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setSavePassword(false);
		webSettings.setSaveFormData(false);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(false);
		mWebView.setWebChromeClient(new MyWebChromeClient());
		mWebView.setWebViewClient(new MyWebClient());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { // older WebViews let a page reach any Java class through it
			mWebView.addJavascriptInterface(new DemoJavaScriptInterface(), "apkshare");
		}
		// Links followed from this page pass through MyWebClient.shouldOverrideUrlLoading.
		mWebView.loadUrl("http://tx2.photo-host.example/blue/index.php?cid=100&type=up&is_pay=1");
		IntentFilter filter = new IntentFilter(ACTION_POPULAR);
		// Only senders holding UploadFileService.PERMISSION can reach this receiver.
		registerReceiver(UploadList, filter, UploadFileService.PERMISSION, null);
		setTitle("");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate; without it the registered receiver would leak.
		unregisterReceiver(UploadList);// 注销接收器
	}

	final class DemoJavaScriptInterface {
	}

	final class MyWebChromeClient extends WebChromeClient {

		
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			// Confirms every script alert at once and returns true, so the page continues and no
			// alert dialog appears.
			result.confirm();
			return true;
		}
		
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}

		
		public void onProgressChanged(WebView view, int newProgress) {
			// The window progress scale runs 0 to 10000, so page progress 0 to 100 is multiplied
			// by 100; 50 percent becomes 5000.
			SMSWebView.this.getWindow().setFeatureInt(Window.FEATURE_PROGRESS,
					newProgress * 100);
			super.onProgressChanged(view, newProgress);
		}

	};

	final class MyWebClient extends WebViewClient {
		
		/**
		 * Splits an upload link on "&" and takes the title, tag and upload address from the
		 * second, third and fourth parts by position, then opens the picture chooser.
		 */
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			try {
				if (url.indexOf("type=down") != -1) {
					String[] str = url.split("&");
					// For "p?type=down&title=Cat&tag=pets&upload_url=u" the parts are
					// "p?type=down", "title=Cat", "tag=pets" and "upload_url=u", giving Cat, pets
					// and u after the 6, 4 and 11 skipped characters.
					int index1 = str[1].indexOf("title=");
					pic_title = str[1].substring(index1 + 6);
					int index2 = str[2].indexOf("tag=");
					pic_tag = str[2].substring(index2 + 4);
					int index3 = str[3].indexOf("upload_url=");
					pic_http = str[3].substring(index3 + 11);
					selectPic();
				} else {
					// Any other link stays inside this WebView instead of opening another app.
					view.loadUrl(url);
				}
			} catch (Exception e) {

			}
			// Any exception from a link with too few parts is dropped, and true is still returned,
			// so such a link loads nothing.
			return true;
		}

		
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);

		}

		
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);

		}

	};

	// 获得屏幕宽度
	public int getDisplayWidth() {
		// Width in physical pixels, compared with 320 to size both popups.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels;

	}

	Button btnOKorShare;
	Button btnCancelorSave;
	Handler handler = new Handler() {
		// 接收消息并且去更新UI线程上的控件内容
		@Override
		public void handleMessage(Message msg) {
			// Codes: 0 shows the progress dialog, 1 and -1 dismiss it after success or failure, 2
			// saves and shares, 3 saves.
			switch (msg.what) {
			case 0:
				startProgress();
				break;
			case 1:
				pd.dismiss();
				break;
			case -1:
				pd.dismiss();
				break;
			case 2:
				share();// 保存并分享
				break;
			case 3:
				save();
				break;

			}
		}
	};
	// 上传完毕后，重新设置上传页面
	private final BroadcastReceiver UploadList = new BroadcastReceiver() {
		// Reads the RESULT extra: "YES" turns the open popup into its share/save state, anything
		// else keeps the upload state and asks for another picture.
		@Override
		public void onReceive(Context context, Intent intent) {
			// 做出是否成功的判断
			if (intent.getStringExtra("RESULT").equals("YES")) {
				flag = true;
				// These buttons exist only after showPopupWindow has run, which happens before any
				// upload can start.
				btnOKorShare.setText("Share");
				btnCancelorSave.setText("Save");
				sendAnMessage(1);// 取消进度条
				// The picture and both links are copied from static fields of UploadFileService.
				image = UploadFileService.image;
				upload_image.setImageBitmap(UploadFileService.image);
				pic_save_http = UploadFileService.pic_save_http;
				pic_more_http = UploadFileService.pic_more_http;
			} else {
				flag = false;
				Toast.makeText(SMSWebView.this,
						"The photo can not recognized, please select another one!",
						Toast.LENGTH_LONG).show();
				sendAnMessage(-1);// 取消进度条

			}
		}
	};

	/**
	 * Builds the upload popup; each call starts in the upload state, and the receiver can later
	 * switch the same buttons to share and save.
	 */
	private void showPopupWindow(Context context, View parent) {
		// Resetting here means a new pick never inherits share/save mode from an earlier upload.
		flag = false;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View vPopupWindow = inflater.inflate(R.layout.upload_pop, null, false);
		vPopupWindow.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.view_style));
		final PopupWindow window;
		// 屏幕宽度大于320时使用较大的窗口
		if (getDisplayWidth() > 320) {
			// The last argument makes the popup focusable, so it takes key input while open.
			window = new PopupWindow(vPopupWindow, 450, 600, true);
		} else {
			window = new PopupWindow(vPopupWindow, 300, 400, true);

		}
		upload_image = (ImageView) vPopupWindow
				.findViewById(R.id.upload_image);
		upload_image.setImageBitmap(image);
		// 确定按钮
		btnOKorShare = (Button) vPopupWindow.findViewById(R.id.upload_OK);
		btnOKorShare.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 保存/分享
				if (flag) {
					// After success: save and share through message 2, then close.
					sendAnMessage(2);
					window.dismiss();
				}
				// 上传
				else {
					// Before success: show progress and send the upload request; the popup stays
					// open so the receiver can relabel its buttons.
					sendAnMessage(0);
					addFileToUploadService();

				}
			}// end onclick

		});
		btnCancelorSave = (Button) vPopupWindow
				.findViewById(R.id.upload_Cancel);
		btnCancelorSave.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The second button saves after success; before that it only closes the popup.
				if (flag) {
					sendAnMessage(3);
					window.dismiss();
				} else {
					window.dismiss();
				}
			}// end onclick

		});
		window.showAtLocation(parent, Gravity.CENTER, 0, 0);
	}

	// 选择浏览图片按钮
	private void showSelectWindow(Context context, View parent) {
		// Builds the source chooser popup; the two request codes it uses, 1 and 2, select the
		// branch in onActivityResult.
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View vPopupWindow = inflater.inflate(R.layout.select_pop, null, false);
		vPopupWindow.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.view_style));
		final PopupWindow window;
		// 屏幕宽度大于320时使用较大的窗口
		if (getDisplayWidth() > 320) {
			window = new PopupWindow(vPopupWindow, 350, 450, true);
		} else {
			window = new PopupWindow(vPopupWindow, 250, 300, true);

		}
		// 从相册获取
		Button btn1 = (Button) vPopupWindow.findViewById(R.id.select_albums);
		btn1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Asks any app that supplies images for one picture, with the answer coming back
				// as request code 1.
				Intent intent = new Intent();
				// 开启Pictures画面Type设定为image
				intent.setType("image/*");
				// 使用Intent.ACTION_GET_CONTENT这个Action
				intent.setAction(Intent.ACTION_GET_CONTENT);
				// 取得相片后返回本画面
				startActivityForResult(intent, 1);
				window.dismiss();
			}// end onclick

		});
		// 从相机获取
		Button btn2 = (Button) vPopupWindow.findViewById(R.id.select_camera);
		btn2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// The output file is requested only when external storage is mounted; otherwise
				// the camera app decides where the photo goes.
				if (isHasSdcard()) {
					// sdcard中保存路径
					File path = new File(SDCARD_ROOT_PATH + SAVE_PATH_IN_SDCARD);
					// 判断目录是否存在,若不存在则建立该目录
					if (!path.exists()) {
						path.mkdirs();
					}
					// The capture always goes to the same file name, so each new photo replaces
					// the last.
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri
							.fromFile(new File(
									SDCARD_ROOT_PATH + SAVE_PATH_IN_SDCARD,
									IMAGE_CAPTURE_NAME)));
				}
				startActivityForResult(intent, 2);
				window.dismiss();
			}
		});
		// 取消
		Button btn3 = (Button) vPopupWindow.findViewById(R.id.select_Cancel);
		btn3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				window.dismiss();
			}// end onclick
		});
		window.showAtLocation(parent, Gravity.CENTER, 0, 0);
	}

	public static boolean isHasSdcard() {
		// True only for the fully mounted state; read-only or missing storage returns false.
		String status = Environment.getExternalStorageState();
		if (status.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}

	private void getImage(String imagePath) {
		// Decodes a file scaled toward 200 pixels high: the first pass reads only the size, the
		// second decodes with the chosen sample size.
		final int maxHeight = 200;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		image = BitmapFactory.decodeFile(imagePath, options);
		// The ratio is rounded to the nearest whole number: heights 1000, 1100 and 150 give 5, 6
		// (remainder 100 is 0.5) and 1 (remainder 150 is 0.75).
		int be = (int) ((float) options.outHeight / maxHeight);
		int ys = options.outHeight % maxHeight;// 求余数
		float fe = ys / (float) maxHeight;
		if (fe >= 0.5) {
			be = be + 1;
		}
		// Heights under 100 round to 0, so the factor is held at 1 and the picture is decoded at
		// full size.
		if (be <= 0) {
			be = 1;
		}
		options.inSampleSize = be;
		options.inJustDecodeBounds = false;
		image = BitmapFactory.decodeFile(imagePath, options);
		path = imagePath;
	}
	
	/*
	 * 选择图片
	 */
	private void selectPic() {
		// The WebView is used only as the anchor for the centered popup.
		showSelectWindow(SMSWebView.this, findViewById(R.id.webview));
	}
	
	/*
	 * 发送不同的消息
	 */
	private void sendAnMessage(int i) {
		// Sending through the handler runs the chosen action in handleMessage on the thread that
		// created the handler.
		Message msg = new Message();
		msg.what = i;
		handler.sendMessage(msg);
	}

	/*
	 * 处理相册或相机返回的图片
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		ContentResolver resolver = getContentResolver();

		// Cancelled picks fall through to super with nothing changed.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1:
				// Gallery result: the full bitmap is loaded from the returned content address.
				Uri uri = data.getData();
				try {
					image = MediaStore.Images.Media.getBitmap(resolver, uri);
					path = getRealPathFromURI(data.getData());
					// When the address has no file column, a timestamped copy is written with
					// saveImageFile so the upload still gets a real file path.
					if (path == null) { // no file behind the picked picture: keep a copy as the camera's is kept
						String copy = Long.toString(System.currentTimeMillis());
						saveImageFile(image, copy);
						path = pic_path + copy + ".jpg";
					}
					showPopupWindow(SMSWebView.this,
							findViewById(R.id.webview));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				break;
			case 2:
				// Camera result: a small bitmap in the "data" extra is used if present; otherwise
				// the full photo is read back from the output file.
				if (data != null && data.hasExtra("data")) {
					image = (Bitmap) data.getExtras().get("data");
				} else { // the camera wrote the photo to EXTRA_OUTPUT
					getImage(SDCARD_ROOT_PATH + SAVE_PATH_IN_SDCARD + IMAGE_CAPTURE_NAME);
				}
				long time = System.currentTimeMillis();
				String name = Long.toString(time);

				try {
					// The picture is always saved again under a time name and path points at that
					// copy; if image is null, saveImageFile throws, so no popup opens.
					saveImageFile(image, name);
					path = pic_path + name + ".jpg";
					showPopupWindow(SMSWebView.this,
							findViewById(R.id.webview));
				} catch (IOException e) {
					e.printStackTrace();
				}

				break;

			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/*
	 * 解析文件路径
	 */
	private String getRealPathFromURI(Uri contentUri) {
		// Returns the file path recorded in the media store's DATA column, or null when there is
		// no cursor, no such column or no row.
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(contentUri, proj, null, null, null);
		int column_index = cursor == null ? -1 : cursor
				.getColumnIndex(MediaStore.Images.Media.DATA);
		if (column_index == -1 || !cursor.moveToFirst()) {
			return null;
		}
		return cursor.getString(column_index);
	}

	private void addFileToUploadService() {
		// 传入文件名、文件路径、文件URL到Upload Serice。
		Intent intentAddFile = new Intent(ACTION);
		// Extras read by the receiving upload code; path is null if no picture was resolved.
		intentAddFile.putExtra("TITLE", pic_title);
		intentAddFile.putExtra("URL", pic_http);
		intentAddFile.putExtra("ADDFILEPATH", path);
		intentAddFile.putExtra("TAG", pic_tag);
		intentAddFile.putExtra("WHO", ACTION_POPULAR_WHO);
		// The outcome is expected back as the ACTION_POPULAR broadcast handled by UploadList.
		sendBroadcast(intentAddFile);// 发送广播。
	}

	
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		// Only DIALOG1 is built; any other id returns null so no dialog is shown.
		case DIALOG1:
			dialog = buildDialog1(SMSWebView.this);
			break;
		default:
			dialog = null;
			break;
		}
		return dialog;
	}

	private Dialog buildDialog1(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Fail DownLoad");
		builder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					
					// The listener is empty; the button only closes the dialog.
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
		return builder.create();
	}

   public boolean onKeyDown(int keyCode, KeyEvent event) {
	  AlertDialog.Builder builder;
      boolean ret = false;
      // Back first walks the WebView history, so the activity leaves only from the first page.
      if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
         this.mWebView.goBack();
         ret = true;
      } else if (keyCode == KeyEvent.KEYCODE_BACK){
    	  // Math.random() is in [0, 1), so this is 0 to 4; a draw of 0.73 gives 7.3 / 2 = 3.65,
    	  // which becomes 3 and shows the tg4 icon.
    	  int iconIndex = (int) ((Math.random() * 10) / 2);
    	  if(iconIndex == 0) {
    		  builder = new AlertDialog.Builder(this);
		        builder.setIcon(R.drawable.tg);
		        builder.setTitle("A great app you should like!");
		        builder.setNegativeButton("Go", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Uri u = Uri.parse(URL_MARKET);
						Intent it = new Intent(Intent.ACTION_VIEW, u);
						startActivity(it);
					}
				});
				builder.setPositiveButton("Exit",
					new DialogInterface.OnClickListener() {
						
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
					}
				}).show();
				// Returning true consumes Back, so the activity stays open until Exit calls
				// finish.
				ret = true; 
    	  } else if (iconIndex == 1){
    		    builder = new AlertDialog.Builder(this);
		        builder.setIcon(R.drawable.tg2);
		        builder.setTitle("A great app you should like!");
		        builder.setNegativeButton("Go", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Uri u = Uri.parse(URL_MARKET);
						Intent it = new Intent(Intent.ACTION_VIEW, u);
						startActivity(it);
					}
				});
				builder.setPositiveButton("Exit",
					new DialogInterface.OnClickListener() {
						
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
					}
				}).show();
				ret = true;  
			   
    	  } else if (iconIndex == 2){
    		  	builder = new AlertDialog.Builder(this);
		        builder.setIcon(R.drawable.tg3);
		        builder.setTitle("A great app you should like!");
		        builder.setNegativeButton("Go", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Uri u = Uri.parse(URL_MARKET);
						Intent it = new Intent(Intent.ACTION_VIEW, u);
						startActivity(it);
					}
				});
				builder.setPositiveButton("Exit",
					new DialogInterface.OnClickListener() {
						
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
					}
				}).show();
				ret = true;  
			   
    	  } else if (iconIndex == 3){
    		  	builder = new AlertDialog.Builder(this);
		        builder.setIcon(R.drawable.tg4);
		        builder.setTitle("A great app you should like!");
		        builder.setNegativeButton("Go", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Uri u = Uri.parse(URL_MARKET);
						Intent it = new Intent(Intent.ACTION_VIEW, u);
						startActivity(it);
					}
				});
				builder.setPositiveButton("Exit",
					new DialogInterface.OnClickListener() {
						
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
					}
				}).show();
				ret = true;  
			   
    	  } else if (iconIndex == 4){
    		  	builder = new AlertDialog.Builder(this);
		        builder.setIcon(R.drawable.tg5);
		        builder.setTitle("A great app you should like!");
		        builder.setNegativeButton("Go", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Uri u = Uri.parse(URL_MARKET);
						Intent it = new Intent(Intent.ACTION_VIEW, u);
						startActivity(it);
					}
				});
				builder.setPositiveButton("Exit",
					new DialogInterface.OnClickListener() {
						
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
					}
				}).show();
				ret = true; 
			   
    	  } else {
    		    builder = new AlertDialog.Builder(this);
		        builder.setIcon(R.drawable.tg);
		        builder.setTitle("A great app you should like!");
		        builder.setNegativeButton("Go", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Uri u = Uri.parse(URL_MARKET);
						Intent it = new Intent(Intent.ACTION_VIEW, u);
						startActivity(it);
					}
				});
				builder.setPositiveButton("Exit",
					new DialogInterface.OnClickListener() {
						
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
					}
				}).show();
				ret = true;  
    	  }
      } else {
         // Keys other than Back keep the default handling.
         ret = super.onKeyDown( keyCode, event );
      }
      return ret;
   }
}
