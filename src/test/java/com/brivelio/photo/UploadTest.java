/*
 * Tests the photo upload flow under Robolectric. A link in a web tab opens a select popup, and the
 * picture comes either from the Gallery provider or from a camera result. The upload popup's OK
 * then hands the file to UploadFileService, which posts commands to an in-process PhotoServer on
 * loopback. Gallery's static fields decide which file and which kind of row the app sees, so each
 * test sets them, usually through photo, before picking. Files under /sdcard/Pictrue are tracked
 * by name from setUp, so counts cover only the current test and tearDown deletes only its files.
 */
package com.brivelio.photo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import photosite.PhotoServer;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {

	/** The gallery's content provider, the host's part: its DATA row points at the picked file. */
	public static class Gallery extends ContentProvider {
		/**
		 * This is the file that every DATA row names and that openFile opens. photo and the
		 * refusal test replace it before each pick.
		 */
		static File picked;
		/** A documents or cloud provider: its rows hold no file path. */
		static boolean noPath;
		/** The file that a camera's file:// EXTRA_OUTPUT names, as the host's media store took it in. */
		static File scanned;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// With noPath set, the cursor has only a DISPLAY_NAME column and no rows, so no file
			// path can be read from it.
			if (noPath) {
				return new MatrixCursor(new String[] { MediaStore.Images.Media.DISPLAY_NAME });
			}
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { picked.getPath() });
			return cursor;
		}

		/**
		 * Opens picked read-only whatever the uri is. This is the only way a picture without a
		 * path can be read.
		 */
		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			return ParcelFileDescriptor.open(picked, ParcelFileDescriptor.MODE_READ_ONLY);
		}

		/**
		 * Each call records its string argument as the camera's output file and answers with a
		 * fixed media uri. The camera test writes its picture to that recorded path before
		 * delivering the result.
		 */
		@Override
		public Bundle call(String method, String path, Bundle extras) {
			scanned = new File(path);
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/8"));
			return out;
		}

		public String getType(Uri uri) { return "image/jpeg"; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/**
	 * The uri returned by every album pick. Gallery's query ignores the uri and always answers
	 * from picked.
	 */
	private static final Uri PICKED = Uri.parse("content://media/external/images/media/7");
	/**
	 * The folder the app saves pictures into. Tests compare its listing against savedBefore.
	 */
	private static final File PICTRUE = new File("/sdcard/Pictrue");

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private PhotoServer server;
	private ServiceController<UploadFileService> service;
	/**
	 * Names already present in PICTRUE before the test, so newlySaved counts only this test's
	 * files and tearDown deletes only those.
	 */
	private Set<String> savedBefore;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system choose a free port, and uploadUrl reports the port that was
		// chosen.
		server = new PhotoServer(0);
		// MainActivity is started first, so the service is built from the intent the activity
		// actually sent.
		Intent started = shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get()).getNextStartedService();
		service = Robolectric.buildService(UploadFileService.class, started).create();
		Robolectric.setupContentProvider(Gallery.class, "media");
		// noPath is static and one test sets it, so it is cleared here to keep it from carrying
		// into later tests.
		Gallery.noPath = false;
		savedBefore = saved();
	}

	@After
	public void tearDown() {
		service.destroy();
		server.stop();
		for (String name : saved()) {
			if (!savedBefore.contains(name)) {
				new File(PICTRUE, name).delete();
			}
		}
	}

	@Test
	public void uploadsFromEachWebTab() throws Exception {
		// Tabs 0 to 2 are the three web tabs. For tab 2, the broadcast must carry TITLE T2, TAG G2
		// and WHO 3.
		for (int tab = 0; tab < 3; tab++) {
			byte[] photo = photo("tab" + tab + ".jpg");
			pickFromAlbum(tab, server.uploadUrl());
			Button ok = button(R.id.upload_OK);
			ok.performClick();
			// Running queued main-thread work lets the progress dialog appear before its message
			// is read.
			shadowOf(Looper.getMainLooper()).idle();
			ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
			assertEquals("uploading......", shadowOf(progress).getMessage().toString());

			Intent added = lastBroadcast("com.brivelio.photo.action.NEW_FILE");
			assertEquals("T" + tab, added.getStringExtra("TITLE"));
			assertEquals("G" + tab, added.getStringExtra("TAG"));
			assertEquals(server.uploadUrl(), added.getStringExtra("URL"));
			assertEquals(Gallery.picked.getPath(), added.getStringExtra("ADDFILEPATH"));
			assertEquals(Integer.toString(tab + 1), added.getStringExtra("WHO"));

			// After the answer, the popup's buttons read Share and Save. The server must hold the
			// same bytes, title and tag under the id that the service left in pic_more_http, used
			// as the key once trimmed.
			awaitAnswer(ok);
			assertEquals("Share", ok.getText().toString());
			assertEquals("Save", button(R.id.upload_Cancel).getText().toString());
			assertFalse(progress.isShowing());
			PhotoServer.Photo kept = server.photos.get(UploadFileService.pic_more_http.trim());
			assertArrayEquals(photo, kept.bytes);
			assertEquals("T" + tab, kept.title);
			assertEquals("G" + tab, kept.tag);
			assertNotNull(UploadFileService.image);
			assertSame(UploadFileService.image, shown());
		}
	}

	@Test
	public void cameraPhotoIsSavedUnderPictrueAndShown() throws Exception {
		Activity activity = WebTabTest.launchTab(0).get();
		follow(activity, 0, server.uploadUrl());
		button(R.id.select_camera).performClick();
		IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());

		// Storage is not mounted here, so the result carries the picture in its data extra. The
		// test expects it saved as one .jpg file and shown as the very same Bitmap.
		Bitmap taken = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, new Intent().putExtra("data", taken));

		assertEquals(1, newlySaved().size());
		assertTrue(newlySaved().get(0).endsWith(".jpg"));
		assertSame(taken, shown());

		// with storage mounted the camera writes the photo to EXTRA_OUTPUT and returns no data
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		for (int tab = 0; tab < 3; tab++) {
			activity = WebTabTest.launchTab(tab).get();
			follow(activity, tab, server.uploadUrl());
			button(R.id.select_camera).performClick();
			capture = shadowOf(activity).getNextStartedActivityForResult();
			// Writes a real JPEG where Gallery recorded the camera's output path, as a camera
			// would, and then delivers a result with no data.
			Files.write(Gallery.scanned.toPath(), photo("camera" + tab + ".jpg"));
			shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
			// The count is one file from the first capture plus one per tab so far: tab 0 expects
			// 2 and tab 2 expects 4.
			assertEquals(tab + 2, newlySaved().size());
			// photo draws pictures 120 by 90 pixels, so a height of 90 shows that the written file
			// was decoded rather than a 48-pixel-high bitmap.
			assertEquals(90, shown().getHeight());
		}
	}

	@Test
	public void aPictureWithNoFilePathIsKeptUnderPictrueAndUploaded() throws Exception {
		Gallery.noPath = true;
		for (int tab = 0; tab < 3; tab++) {
			photo("cloud" + tab + ".jpg");
			pickFromAlbum(tab, server.uploadUrl());
			// Each pick of a picture without a path must add one file under PICTRUE before any
			// upload, so tab n gives n + 1 new files.
			assertEquals(tab + 1, newlySaved().size());
			button(R.id.upload_OK).performClick();
			String path = lastBroadcast("com.brivelio.photo.action.NEW_FILE").getStringExtra("ADDFILEPATH");
			assertTrue(path.startsWith("/sdcard/Pictrue/"));
			awaitAnswer(button(R.id.upload_OK));
			assertEquals("Share", button(R.id.upload_OK).getText().toString());
		}
	}

	@Test
	public void aFileHandedOnByAnotherAppIsNotUploaded() throws Exception {
		photo("other.jpg");
		PackageInfo other = new PackageInfo();
		other.packageName = "com.example.other";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(other);
		Intent handed = new Intent("com.brivelio.photo.action.NEW_FILE").putExtra("ADDFILEPATH", Gallery.picked.getPath())
				.putExtra("URL", server.uploadUrl()).putExtra("TITLE", "other").putExtra("TAG", "other").putExtra("WHO", "2");
		// The broadcast is sent from the other installed package's context, not this app's own.
		// Its extras point at a real picture and the real upload URL.
		RuntimeEnvironment.getApplication().createPackageContext(other.packageName, 0).sendBroadcast(handed);

		// own.jpg replaces picked, so if the foreign broadcast had been acted on, a command naming
		// other.jpg would appear below.
		photo("own.jpg");
		uploaded(0);
		for (Map<String, String> command : server.commands) {
			assertEquals("own.jpg", command.get("FILE_NAME"));
		}
	}

	@Test
	public void shareSendsThePictureUrlAndSavesThePicture() throws Exception {
		photo("share.jpg");
		Activity activity = uploaded(1);
		button(R.id.upload_OK).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals(UploadFileService.pic_save_http, send.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(server.uploadUrl().replace("/upload", "/pic/")));
		// Sharing must also save the picture, adding exactly one new file.
		assertEquals(1, newlySaved().size());
		assertFalse(popup().isShowing());
	}

	@Test
	public void saveWritesAJpegAndSaysSo() throws Exception {
		photo("save.jpg");
		uploaded(2);
		button(R.id.upload_Cancel).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("Save Success", ShadowToast.getTextOfLatestToast());
		assertEquals(1, newlySaved().size());
		assertFalse(popup().isShowing());

		// uploaded, but the picture at PIC_URL could not be fetched
		ServerSocket socket = new ServerSocket(0);
		String gone = "http://127.0.0.1:" + socket.getLocalPort() + "/pic/1";
		socket.close();
		// The upload is reported as a success whose PIC_URL points at that dead port, so the later
		// Save cannot fetch the picture.
		HttpServer site = answering("RES=1&STAT=0&CMD=upload_web&PIC_URL=" + gone + "&TX_ID=1\r\n");
		ShadowToast.reset();
		pickFromAlbum(2, "http://127.0.0.1:" + site.getAddress().getPort() + "/upload");
		button(R.id.upload_OK).performClick();
		awaitAnswer(button(R.id.upload_OK));
		site.stop(0);
		button(R.id.upload_Cancel).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Save Fail", ShadowToast.getTextOfLatestToast());
		// The failed save adds no file, so the count stays at 1 from the first save.
		assertEquals(1, newlySaved().size());
	}

	@Test
	public void refusedOrUnreachableUploadSaysSoAndKeepsOkCancel() throws Exception {
		// The file has a .jpg name but holds text. PhotoServer's upload_web checks the first bytes
		// for a JPEG or PNG header and answers RES=0.
		File notAPicture = folder.newFile("notes.jpg");
		Files.write(notAPicture.toPath(), "no picture here".getBytes());
		Gallery.picked = notAPicture;
		String refusal = "The photo can not recognized, please select another one!";

		pickFromAlbum(0, server.uploadUrl());
		button(R.id.upload_OK).performClick();
		awaitAnswer(button(R.id.upload_OK));
		assertEquals(refusal, ShadowToast.getTextOfLatestToast());
		assertEquals("OK", button(R.id.upload_OK).getText().toString());
		assertEquals("Cancel", button(R.id.upload_Cancel).getText().toString());
		// The refused command must be upload_web, and no photo may be kept.
		assertEquals("upload_web", server.commands.get(server.commands.size() - 1).get("CMD"));
		assertTrue(server.photos.isEmpty());

		photo("unreachable.jpg");
		ShadowToast.reset();
		ServerSocket socket = new ServerSocket(0);
		int closed = socket.getLocalPort();
		socket.close();
		// Nothing listens on this port, and the same refusal toast must appear with OK left in
		// place.
		pickFromAlbum(1, "http://127.0.0.1:" + closed + "/upload");
		button(R.id.upload_OK).performClick();
		awaitAnswer(button(R.id.upload_OK));
		assertEquals(refusal, ShadowToast.getTextOfLatestToast());
		assertEquals("OK", button(R.id.upload_OK).getText().toString());

		// a server that answers 200 with no result in it: refused, and the next upload still goes on
		ShadowToast.reset();
		HttpServer blank = answering("");
		pickFromAlbum(2, "http://127.0.0.1:" + blank.getAddress().getPort() + "/upload");
		button(R.id.upload_OK).performClick();
		awaitAnswer(button(R.id.upload_OK));
		blank.stop(0);
		assertEquals(refusal, ShadowToast.getTextOfLatestToast());
		// A normal upload after the three failures must still reach Share.
		photo("after.jpg");
		ShadowToast.reset();
		uploaded(0);
	}

	@Test
	public void resumesFromWhatTheServerHolds() throws Exception {
		byte[] photo = photo("resume.jpg");
		File file = Gallery.picked;
		// an earlier upload of this file stopped after its first 2000 bytes
		String head = "VER=2.0&CMD=send_file&FILE_NAME=resume.jpg&FILE_INFO=" + file.lastModified()
				+ "&FILE_SIZE=" + photo.length + "&FILE_POS=0&LEN=2000\r\n";
		// Sends the first 2000 bytes directly in the server's format. Command-Length gives the
		// length of the command text at the head of the body, and the file bytes follow it.
		HttpURLConnection c = (HttpURLConnection) new URL(server.uploadUrl()).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Command-Length", Integer.toString(head.length()));
		OutputStream out = c.getOutputStream();
		out.write(head.getBytes());
		out.write(photo, 0, 2000);
		out.close();
		assertEquals(200, c.getResponseCode());

		// The app's upload must first query, learn that 2000 bytes are held, and send from
		// FILE_POS 2000. subList skips the manual send_file at index 0.
		uploaded(0);
		List<Map<String, String>> sent = server.commands.subList(1, server.commands.size());
		assertEquals("query_file", sent.get(0).get("CMD"));
		assertEquals("send_file", sent.get(1).get("CMD"));
		assertEquals("2000", sent.get(1).get("FILE_POS"));
		assertArrayEquals(photo, server.photos.get(UploadFileService.pic_more_http.trim()).bytes);

		// The second upload of the same file finds it complete, so exactly two commands follow,
		// query_file and upload_web, and a second photo id is made.
		int before = server.commands.size();
		uploaded(1);
		assertEquals("query_file", server.commands.get(before).get("CMD"));
		assertEquals("upload_web", server.commands.get(before + 1).get("CMD"));
		assertEquals(before + 2, server.commands.size());
		assertEquals(2, server.photos.size());
	}

	@Test
	public void cancelClosesEitherPopup() throws Exception {
		photo("cancel.jpg");
		Activity activity = WebTabTest.launchTab(0).get();
		follow(activity, 0, server.uploadUrl());
		PopupWindow select = popup();
		button(R.id.select_Cancel).performClick();
		assertFalse(select.isShowing());

		pickFromAlbum(0, server.uploadUrl());
		PopupWindow upload = popup();
		button(R.id.upload_Cancel).performClick();
		assertFalse(upload.isShowing());
		// Neither Cancel may have sent any command to the server.
		assertTrue(server.commands.isEmpty());
	}

	/** A server that answers every command with the same text. */
	private static HttpServer answering(String text) throws Exception {
		HttpServer answers = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		answers.createContext("/", exchange -> {
			// A length of -1 tells the server there is no body, so an empty text gives a 200 with
			// nothing in it. Otherwise the char count is sent, which equals the byte count for the
			// ASCII answers used here.
			exchange.sendResponseHeaders(200, text.isEmpty() ? -1 : text.length());
			exchange.getResponseBody().write(text.getBytes());
			exchange.close();
		});
		answers.start();
		return answers;
	}

	/** Writes a real JPEG picture, makes it the gallery's picked one and returns its bytes. */
	private byte[] photo(String name) throws Exception {
		// Random pixels seeded from the name make each picture distinct but repeatable and hard to
		// compress. That keeps the JPEG above 4000 bytes, which the resume test needs in order to
		// split it after 2000.
		BufferedImage picture = new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB);
		Random random = new Random(name.hashCode());
		for (int x = 0; x < 120; x++) {
			for (int y = 0; y < 90; y++) {
				picture.setRGB(x, y, random.nextInt());
			}
		}
		Gallery.picked = new File(folder.getRoot(), name);
		ImageIO.write(picture, "jpg", Gallery.picked);
		byte[] bytes = Files.readAllBytes(Gallery.picked.toPath());
		assertTrue(bytes.length > 4000);
		return bytes;
	}

	private static void follow(Activity activity, int tab, String uploadUrl) {
		WebView webView = (WebView) activity.findViewById(R.id.webview);
		// A pic.php link of type down carrying title, tag and upload_url. The tests expect it to
		// open the select popup and, later, to send T<tab>, G<tab> and this URL with the upload.
		String link = "http://tx2.photo-host.example/blue/pic.php?type=down&title=T" + tab + "&tag=G" + tab + "&upload_url=" + uploadUrl;
		// The client is called directly with the link, as the WebView would call it on navigation.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link);
	}

	private Activity pickFromAlbum(int tab, String uploadUrl) {
		Activity activity = WebTabTest.launchTab(tab).get();
		follow(activity, tab, uploadUrl);
		button(R.id.select_albums).performClick();
		IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		assertEquals("image/*", pick.intent.getType());
		// Delivers the album result with PICKED, which Gallery answers from picked whatever the
		// uri is.
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(PICKED));
		return activity;
	}

	/**
	 * Picks, presses OK, waits, and requires the popup to reach Share. It returns the tab activity
	 * for callers that check what it started.
	 */
	private Activity uploaded(int tab) throws Exception {
		Activity activity = pickFromAlbum(tab, server.uploadUrl());
		button(R.id.upload_OK).performClick();
		awaitAnswer(button(R.id.upload_OK));
		assertEquals("Share", button(R.id.upload_OK).getText().toString());
		return activity;
	}

	private static void awaitAnswer(Button ok) throws InterruptedException {
		// Waits up to 30000 ms while OK still reads OK and no toast has shown, idling the main
		// looper every 20 ms so that work posted to it runs. Callers reset ShadowToast first,
		// because an earlier toast would end the wait at once.
		long end = System.currentTimeMillis() + 30000;
		while (ok.getText().toString().equals("OK") && ShadowToast.shownToastCount() == 0 && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// A final idle runs whatever was posted just as the loop ended.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Returns the newest PopupWindow shown, so button and shown read the select popup or the
	 * upload popup, whichever came last.
	 */
	private static PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	private static Button button(int id) {
		return (Button) popup().getContentView().findViewById(id);
	}

	private static Bitmap shown() {
		ImageView image = (ImageView) popup().getContentView().findViewById(R.id.upload_image);
		// Works only while the upload image holds a BitmapDrawable; the cast fails otherwise.
		return ((BitmapDrawable) image.getDrawable()).getBitmap();
	}

	private static Intent lastBroadcast(String action) {
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// Searches from the newest broadcast, so the latest match wins, and returns null when none
		// matches.
		for (int i = sent.size() - 1; i >= 0; i--) {
			if (action.equals(sent.get(i).getAction())) {
				return sent.get(i);
			}
		}
		return null;
	}

	private static Set<String> saved() {
		// list gives null when the folder does not exist, which counts as an empty set.
		String[] names = PICTRUE.list();
		return new HashSet<String>(names == null ? Arrays.<String>asList() : Arrays.asList(names));
	}

	private List<String> newlySaved() {
		Set<String> now = saved();
		now.removeAll(savedBefore);
		// The order comes from a HashSet, so callers read index 0 only when there is a single
		// entry.
		return Arrays.asList(now.toArray(new String[0]));
	}
}
