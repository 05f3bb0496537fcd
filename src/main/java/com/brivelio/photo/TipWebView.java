/*
 * Loads a remote page in a WebView and, when the page follows a link containing "type=down", takes
 * a title, tag and upload URL from that link and asks the user for a photo from the gallery or the
 * camera. The chosen bitmap is held in the image field, its file path in path, and it is shown in
 * a popup. Confirming the popup broadcasts the path and link values to a background upload service
 * and shows a progress dialog. The service's reply broadcast sets the shared flag, which turns the
 * popup's two buttons into Share and Save. Listeners and the receiver route dialog, share and save
 * work through a Handler by message code, and pressing back at the first page shows a promotional
 * dialog.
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
import android.view.Window;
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

public class TipWebView extends Activity{
	
	/**
	 * Id that onCreateDialog matches to build the "Fail DownLoad" alert.
	 */
	private static final int DIALOG1 = 1;
	private static final String ACTION = "com.brivelio.photo.action.NEW_FILE"; // 启动后台service用的参数
	private static final String ACTION_NEW = "com.brivelio.photo.action.UPLOAD_NEW_FINISH"; // 等待广播上传完成的参数
	private static final String URL_MARKET = "market://search?q=pub:sample.publisher";//推广连接
	private static final String ACTION_NEW_WHO = "1";	//表示从WEBVIEW上传
	private WebView mWebView;
	/**
	 * Folder for every JPEG that saveImageFile writes. File names are appended straight to it, so
	 * the trailing slash is required.
	 */
	final String pic_path = "/sdcard/Pictrue/";
	/**
	 * pic_title, pic_tag and pic_http are filled only by MyWebClient from a "type=down" link and
	 * forwarded unchanged to the upload service.
	 */
	private String pic_title;
	private String pic_tag;
	private String pic_http;
	/**
	 * File path sent as ADDFILEPATH. It is set by getImage and by both branches of
	 * onActivityResult.
	 */
	private String path;
	/**
	 * Link copied from UploadFileService after a successful upload and used as the text that Share
	 * sends.
	 */
	private String pic_save_http;
	private String pic_more_http;
	/**
	 * Created by message 0. Messages 1 and -1 dismiss it and assume message 0 already ran.
	 */
	public ProgressDialog pd;
	/**
	 * These two buttons and upload_image exist only after showPopupWindow has run. The upload
	 * receiver writes to all three.
	 */
	Button btnCancelorSave;
	Button btnOKorShare;
	ImageView upload_image;
	/**
	 * Current bitmap, replaced by a gallery pick, a camera result, or the service's bitmap after
	 * an upload.
	 */
	Bitmap image;
	
	/**
	 * False while the popup is in upload mode and true after the service reports success. It
	 * decides what each popup button does.
	 */
	boolean flag ;
	
	//照相保存地址
	public static final String SDCARD_ROOT_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
	public static final String SAVE_PATH_IN_SDCARD = "/Pictrue/";
	public static final String IMAGE_CAPTURE_NAME = "cameraTmp";
	
	
	/**
	 * Message codes: 0 shows progress, 1 and -1 dismiss it, 2 shares, 3 saves. The handler is
	 * built with the activity, so handleMessage runs on the UI thread.
	 */
	Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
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
			}
		}
		
	};
	
	public void startProgress(){
		pd = ProgressDialog.show(TipWebView.this, "", "uploading......");
	}
	
	/**
	 * Writes a timestamp-named copy of the bitmap and then shares the link text, not the image. A
	 * failed save is only printed, so sharing still goes ahead.
	 */
	private void share(){
		long time=System.currentTimeMillis();
		String name=Long.toString(time);
		try {
			saveImageFile(image, name);
		} catch (IOException e) {
			e.printStackTrace();
		}
		sendSMS();
	}
	
	/**
	 * The file name is the current time in milliseconds; for example, 1234567 gives "1234567.jpg"
	 * in pic_path.
	 */
	private void save(){
		long time=System.currentTimeMillis();
		String name=Long.toString(time);
		try {
			saveImageFile(image, name);
			Toast.makeText(getApplicationContext(), "Save Success", Toast.LENGTH_SHORT).show();
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), "Save Fail", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Sends pic_save_http as plain text through the system chooser. Any exception is printed and
	 * swallowed.
	 */
	private void sendSMS(){
		try {
			Intent shareIntent = new Intent(Intent.ACTION_SEND); 
			shareIntent.setType("text/plain"); 
			shareIntent.putExtra(Intent.EXTRA_TEXT, pic_save_http);    
			startActivity(Intent.createChooser(shareIntent, "Share"));

		} 
		catch (Exception e) {
			e.printStackTrace();

		}  
	}
	
	/**
	 * A null bitmap becomes an IOException, so callers handle it in the same catch as a write
	 * failure. mkdir creates only the last folder level. FileOutputStream overwrites an existing
	 * file of the same name. The finally block closes the stream even when compress throws.
	 */
	private void saveImageFile(Bitmap bm, String fileName) throws IOException{
		if (bm == null) { // the picture could not be fetched or read
			throw new IOException("no picture");
		}
		
    	File dirFile = new File(pic_path);    //目录转化成文件夹
        if(!dirFile.exists()){              //如果不存在，那就建立这个文件夹
            dirFile.mkdir();
        }             //文件夹有啦，就可以保存图片啦
        File myFile = new File(pic_path + fileName + ".jpg");
      
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(myFile));
        try {
        	bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);
        	bos.flush();
        } finally {
        	bos.close();
        }
    }
	
	/**
	 * The analytics session pause is reported before the activity's own onPause, and the resume is
	 * reported after super.onResume.
	 */
	@Override 
    protected void onPause() { 
            MobclickAgent.onPause(this); 
            super.onPause(); 
    } 
     
    @Override 
    public void onResume() { 
            super.onResume(); 
            MobclickAgent.onResume(this); 
    }
    
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// requestFeature must come before setContentView, otherwise the window throws. It enables
		// the title-bar progress that MyWebChromeClient updates.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);//在标题中显示加载状态 
		setContentView(R.layout.smswebview);
		
		mWebView = (WebView)findViewById(R.id.webview);
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setSavePassword(false);
		webSettings.setSaveFormData(false);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(false);
        mWebView.setWebChromeClient(new MyWebChromeClient());  
        mWebView.setWebViewClient(new MyWebClient());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { // older WebViews let a page reach any Java class through it
        	mWebView.addJavascriptInterface(new DemoJavaScriptInterface(), "apkshare" );  
        }
        // Links on this page that contain "type=down" start the photo-upload flow through
        // MyWebClient.
        mWebView.loadUrl("http://tx2.photo-host.example/blue/index.php?cid=101001&is_pay=1");
        
		IntentFilter filter = new IntentFilter(ACTION_NEW); 
        // Only broadcasts from senders holding UploadFileService.PERMISSION reach UploadList. The
        // receiver is unregistered in onDestroy.
        registerReceiver(UploadList, filter, UploadFileService.PERMISSION, null);
        setTitle("");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(UploadList);
	}
	
	/**
	 * 拦截返回事件
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
        // Back first walks the WebView history. Only at the first page does it show the
        // promotional dialog instead.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) { 
        	mWebView.goBack();// 返回上一页面 
            return true; 
        } 
        else{
        	if (keyCode == KeyEvent.KEYCODE_BACK) { 
        		// Math.random() is in [0,1), so (r*10)/2 is in [0,5) and the cast truncates it to
        		// 0..4. For example, 0.73 gives 3.65, which becomes 3 and selects icon tg4.
        		int iconIndex=(int) ((Math.random()*10)/2);
        				
        		if(iconIndex==0)
        		{
        			// "Go" opens the market search URL and "Exit" finishes the activity.
        			// Dismissing the dialog leaves the activity open.
        			new AlertDialog.Builder(this)
        			.setIcon(R.drawable.tg) 
           			.setTitle("A great app you should like!")
           			.setNegativeButton("Go",new    DialogInterface.OnClickListener()    {
           				public    void    onClick(DialogInterface    dialog,    int    which)    
           				{
           					Uri u = Uri.parse(URL_MARKET);
           					Intent it = new Intent(Intent.ACTION_VIEW, u);
           					startActivity(it);
           				}
           			})
           			.setPositiveButton("Exit",new    DialogInterface.OnClickListener()    {
           				public    void    onClick(DialogInterface    dialog,    int    whichButton)    
           				{
           					finish();
           				}    
           			}).show();
           			
         		}
        		else if(iconIndex==1)
        		{
        			new AlertDialog.Builder(this)
        			.setIcon(R.drawable.tg2) 
           			.setTitle("A great app you should like!")
           			.setNegativeButton("Go",new    DialogInterface.OnClickListener()    {
           				public    void    onClick(DialogInterface    dialog,    int    which)    
           				{
           					Uri u = Uri.parse(URL_MARKET);
           					Intent it = new Intent(Intent.ACTION_VIEW, u);
           					startActivity(it);
           				}
           			})
           			.setPositiveButton("Exit",new    DialogInterface.OnClickListener()    {
           				public    void    onClick(DialogInterface    dialog,    int    whichButton)    
           				{
           					finish();
           				}    
           			}).show();
         		}
        		else if(iconIndex==2)
        		{
        			new AlertDialog.Builder(this)
        			.setIcon(R.drawable.tg3) 
           			.setTitle("A great app you should like!")
           			.setNegativeButton("Go",new    DialogInterface.OnClickListener()    {
           				public    void    onClick(DialogInterface    dialog,    int    which)    
           				{
           					Uri u = Uri.parse(URL_MARKET);
           					Intent it = new Intent(Intent.ACTION_VIEW, u);
           					startActivity(it);
           				}
           			})
           			.setPositiveButton("Exit",new    DialogInterface.OnClickListener()    {
           				public    void    onClick(DialogInterface    dialog,    int    whichButton)    
           				{
           					finish();
           				}    
           			}).show();
         		}
        		else if(iconIndex==3)
        		{
        			new AlertDialog.Builder(this)
        			.setIcon(R.drawable.tg4) 
           			.setTitle("A great app you should like!")
           			.setNegativeButton("Go",new    DialogInterface.OnClickListener()    {
           				public    void    onClick(DialogInterface    dialog,    int    which)    
           				{
           					Uri u = Uri.parse(URL_MARKET);
           					Intent it = new Intent(Intent.ACTION_VIEW, u);
           					startActivity(it);
           				}
           			})
           			.setPositiveButton("Exit",new    DialogInterface.OnClickListener()    {
           				public    void    onClick(DialogInterface    dialog,    int    whichButton)    
           				{
           					finish();
           				}    
           			}).show();
         		}
        		else if(iconIndex==4)
        		{
        			new AlertDialog.Builder(this)
        			.setIcon(R.drawable.tg5) 
           			.setTitle("A great app you should like!")
           			.setNegativeButton("Go",new    DialogInterface.OnClickListener()    {
           				public    void    onClick(DialogInterface    dialog,    int    which)    
           				{
           					Uri u = Uri.parse(URL_MARKET);
           					Intent it = new Intent(Intent.ACTION_VIEW, u);
           					startActivity(it);
           				}
           			})
           			.setPositiveButton("Exit",new    DialogInterface.OnClickListener()    {
           				public    void    onClick(DialogInterface    dialog,    int    whichButton)    
           				{
           					finish();
           				}    
           			}).show();
         		}
        		else
        		{
        			new AlertDialog.Builder(this)
        			.setIcon(R.drawable.tg) 
           			.setTitle("A great app you should like!")
           			.setNegativeButton("Go",new    DialogInterface.OnClickListener()    {
           				public    void    onClick(DialogInterface    dialog,    int    which)    
           				{
           					Uri u = Uri.parse(URL_MARKET);
           					Intent it = new Intent(Intent.ACTION_VIEW, u);
           					startActivity(it);
           				}
           			})
           			.setPositiveButton("Exit",new    DialogInterface.OnClickListener()    {
           				public    void    onClick(DialogInterface    dialog,    int    whichButton)    
           				{
           					finish();
           				}    
           			}).show();
      			}
        		
               
               // Consuming back here stops the default finish, so the activity closes only through
               // "Exit".
               return true;
        	}
        	else {
        		return super.onKeyDown(keyCode, event); 
        	}
        }
    }
	
	/**
	 * Width in pixels, compared with 320 to choose popup sizes.
	 */
	public int getDisplayWidth(){
        DisplayMetrics dm = new DisplayMetrics(); 
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
	}
	
	/**
	 * Resets flag so each new image starts in upload mode. The popup is 450x600 pixels when the
	 * display is wider than 320, otherwise 300x400, and it is focusable.
	 */
	private void showPopupWindow(Context context, View parent) {  
		flag = false;
        View vPopupWindow = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.upload_pop, null, false); //引入弹窗布局  
        vPopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.view_style));
        PopupWindow pw;
        if(getDisplayWidth()>320){
        	pw = new PopupWindow(vPopupWindow, 450, 600, true);
        } else {
        	pw = new PopupWindow(vPopupWindow, 300, 400, true);
        }
        
        upload_image = (ImageView)vPopupWindow.findViewById(R.id.upload_image);
        upload_image.setImageBitmap(image);
        
        btnOKorShare = (Button) vPopupWindow.findViewById(R.id.upload_OK);
        final PopupWindow window = pw;
        // In upload mode the popup stays open while uploading so the receiver can relabel it.
        // Message 0 is queued before the broadcast is sent.
        btnOKorShare.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(flag){
					sendAnMessage(2);
					window.dismiss();
				} else {
					sendAnMessage(0);
					addFileToUploadService();
				}
			}
		});
        
        btnCancelorSave = (Button) vPopupWindow.findViewById(R.id.upload_Cancel);
        // In save mode message 3 saves the image and the popup closes; in upload mode the button
        // only closes it.
        btnCancelorSave.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(flag){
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
	 * Request codes 1 (gallery) and 2 (camera) are matched in onActivityResult. The popup is
	 * 350x450 on displays wider than 320 pixels, otherwise 250x300.
	 */
	private void showSelectWindow(Context context, View parent) {  
		
        View vPopupWindow = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.select_pop, null, false); //引入弹窗布局  
        vPopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.view_style));
        PopupWindow pw;
		if(getDisplayWidth()>320){
			pw = new PopupWindow(vPopupWindow, 350, 450, true);
		} else {
			pw = new PopupWindow(vPopupWindow, 250, 300, true);
		}
        
		Button btn1 = (Button)vPopupWindow.findViewById(R.id.select_albums);
		final PopupWindow window = pw;
		btn1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(intent, 1);
				window.dismiss();
			}
		});
		
		Button btn2 = (Button)vPopupWindow.findViewById(R.id.select_camera);
		btn2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // EXTRA_OUTPUT is set only when storage is mounted. Without it the camera returns
                // a thumbnail in the "data" extra, which onActivityResult case 2 reads.
                if (isHasSdcard()) {
                    File path = new File(SDCARD_ROOT_PATH + SAVE_PATH_IN_SDCARD);
                    if (!path.exists()) {
                            path.mkdirs();
                    }
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(SDCARD_ROOT_PATH + SAVE_PATH_IN_SDCARD , IMAGE_CAPTURE_NAME)));
                }
                startActivityForResult(intent, 2);
				window.dismiss();
			}
		});
		
		Button btn3 = (Button)vPopupWindow.findViewById(R.id.select_Cancel);
		btn3.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				window.dismiss();
			}
		});
       
        pw.showAtLocation(parent, Gravity.CENTER, 0, 0);  

    } 
    
    public static boolean isHasSdcard() {
        String status = Environment.getExternalStorageState();
        if (status.equals(Environment.MEDIA_MOUNTED)) {
                return true;
        } else {
                return false;
        }
    }
	
	/**
	 * Decodes in two passes. The bounds-only pass returns null and fills outHeight, so image is
	 * briefly null. The sample size targets a height of about 200 and rounds half up: 1000 gives
	 * 5, 1100 gives 5 plus 1 (remainder 0.5) = 6, 150 gives 1, and 50 gives 0, which is raised to
	 * 1. Width is not considered.
	 */
	private void getImage(String imagePath){
		int maxH = 200;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		image = BitmapFactory.decodeFile(imagePath, options);
		
		int be = (int)((float)options.outHeight / maxH);
		int ys = options.outHeight % maxH;
		float fe = (float)ys / maxH;
		if (fe >= 0.5){
			be++;
		}
		if (be <= 0)
			be = 1;
		options.inSampleSize = be;
		
		options.inJustDecodeBounds = false;
		image = BitmapFactory.decodeFile(imagePath, options);
		path = imagePath;
	}
	
	/**
	 * The selection popup is anchored on the WebView and centred.
	 */
	private void selectPic(){
		showSelectWindow(this, findViewById(R.id.webview));
	}
	
	/**
	 * Queues the code on handler so the work runs on the UI thread in send order.
	 */
	private void sendAnMessage(int num){
		Message message = new Message();
		message.what = num;
		handler.sendMessage(message);
	}
	
	/**
	 * Only RESULT_OK is handled, so cancelled picks and captures do nothing. If a case throws, the
	 * popup is not shown.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
	       ContentResolver resolver = getContentResolver();
	       if(resultCode == RESULT_OK){
	    	   switch(requestCode){
	    	   case 1:
	    		   //相册
		           Uri uri = data.getData();
		           try {
					image = MediaStore.Images.Media.getBitmap(resolver, uri);
					path = getRealPathFromURI(data.getData());
					// With no file path from the media store, a timestamped copy is written and
					// its path is used for the upload.
					if (path == null) { // no file behind the picked picture: keep a copy as the camera's is kept
						String copy = Long.toString(System.currentTimeMillis());
						saveImageFile(image, copy);
						path = pic_path + copy + ".jpg";
					}
					showPopupWindow(this, findViewById(R.id.webview));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				break;
	    	   case 2:
	    		   if (data != null && data.hasExtra("data")) {
	    			   image = (Bitmap)data.getExtras().get("data");
	    		   } else { // the camera wrote the photo to EXTRA_OUTPUT
	    			   getImage(SDCARD_ROOT_PATH + SAVE_PATH_IN_SDCARD + IMAGE_CAPTURE_NAME);
	    		   }
	    		   // The upload path points at a timestamped copy, not at cameraTmp, so a later
	    		   // capture cannot overwrite the file being uploaded.
	    		   long time=System.currentTimeMillis();
	    		   String name=Long.toString(time);
				try {
					saveImageFile(image, name);
					path = pic_path + name +".jpg";
					showPopupWindow(this, findViewById(R.id.webview));
				} catch (IOException e) {
					e.printStackTrace();
				}
	    		   break;
	    	   
	    	   }
	       }
	       
	       super.onActivityResult(requestCode, resultCode, data); 
	   }
	
	/**
	 * Returns null when there is no cursor, no DATA column, or no row. managedQuery leaves the
	 * cursor's lifecycle to the activity.
	 */
	private String getRealPathFromURI(Uri contentUri) {
		 String[] proj = { MediaStore.Images.Media.DATA };
		 Cursor cursor = managedQuery(contentUri, proj, null, null, null);
		 int column_index = cursor == null ? -1 : cursor.getColumnIndex(MediaStore.Images.Media.DATA);
		 if (column_index == -1 || !cursor.moveToFirst()) {
			 return null;
		 }
		 return cursor.getString(column_index);
	}
	
	/**
	 * Sends a broadcast rather than starting the service directly. The title, URL and tag come
	 * from the last "type=down" link, and WHO is always "1".
	 */
	private void addFileToUploadService(){
		Intent intentAddFile = new Intent(ACTION);
		intentAddFile.putExtra("TITLE", pic_title);
		intentAddFile.putExtra("URL", pic_http);
        intentAddFile.putExtra("ADDFILEPATH", path);
        intentAddFile.putExtra("TAG", pic_tag);
        intentAddFile.putExtra("WHO", ACTION_NEW_WHO);
        sendBroadcast(intentAddFile);
		
	}
	
	/**
	 * "YES" means success and any other value means failure. On success it switches the buttons to
	 * Share and Save, dismisses the progress dialog, and takes the bitmap and links from
	 * UploadFileService's static fields. On failure it returns to upload mode, shows a toast and
	 * dismisses the dialog.
	 */
	private final BroadcastReceiver UploadList = new BroadcastReceiver(){
		public void onReceive(Context context, Intent intent) { 
			 if(intent.getStringExtra("RESULT").equals("YES")){
				flag = true;
				btnOKorShare.setText("Share");
				btnCancelorSave.setText("Save");
				sendAnMessage(1);
				image = UploadFileService.image;
				upload_image.setImageBitmap(image);
				pic_save_http = UploadFileService.pic_save_http;
				pic_more_http = UploadFileService.pic_more_http;
			 }else{
				 flag = false;
				 Toast.makeText(TipWebView.this, "The photo can not recognized, please select another one!", Toast.LENGTH_LONG).show(); 
				 sendAnMessage(-1);
			 }
			 
		}
	};
	
	/**
	 * Any id other than DIALOG1 returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			case DIALOG1:
				dialog = buildDialog1(TipWebView.this);
				break;
		}
		return dialog;
	}
	
	/**
	 * The empty OK listener only closes the alert, since AlertDialog buttons dismiss it by
	 * default.
	 */
	private Dialog buildDialog1(Context context)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Fail DownLoad");
		builder.setPositiveButton("OK",
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int whichButton)
				{
					
				}
			});
		return builder.create();
	}

	/**
	 * Registered as "apkshare" only on KitKat and later, where a page can call only annotated
	 * methods. This class has none.
	 */
	final class DemoJavaScriptInterface {
	}
	
	/**
	 * onJsAlert confirms every alert at once and returns true, so no dialog appears and the page
	 * script continues.
	 */
	final class MyWebChromeClient extends WebChromeClient{  
		@Override
	    public boolean onJsAlert(WebView view, String url, String message, final android.webkit.JsResult result)
	    {
	        result.confirm();
	        return true;
	    };
		public boolean shouldOverrideUrlLoading(WebView view, String url) { 
			view.loadUrl(url);
	        return true; 
	    }
		@Override
        public void onProgressChanged(WebView view, int newProgress) {  
            // 设定加载进度  
            TipWebView.this.getWindow().setFeatureInt(Window.FEATURE_PROGRESS, newProgress * 100);  
            super.onProgressChanged(view, newProgress);  
        }  
	}
	
	final class MyWebClient extends WebViewClient {
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			try {
				if (url.indexOf("type=down") != -1) {
					String[] str = url.split("&");
					int index1 = str[1].indexOf("title=");
					pic_title = str[1].substring(index1+6);
					int index2 = str[2].indexOf("tag=");
					pic_tag = str[2].substring(index2+4);
					int index3 = str[3].indexOf("upload_url=");
					pic_http = str[3].substring(index3+11);
					selectPic();
				} else {
					view.loadUrl(url);
				}
			} catch (Exception e) {
			}

			return true;
		}
		@Override
		public void onPageFinished(WebView view,String url)
		{
			super.onPageFinished(view,url);
		}
		
		@Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {  
            super.onPageStarted(view, url, favicon);
        }  
	}
}
