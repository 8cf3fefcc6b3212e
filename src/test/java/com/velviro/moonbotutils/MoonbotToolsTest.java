/*
 * Checks MoonbotTools' features against a fresh Robolectric activity set as
 * UnityPlayer.currentActivity before each test. Each test then asserts what the plug-in left
 * behind: dialogs, toasts, broadcasts, started intents and files. unityMessages() reads back what
 * was sent to the game from the "Unity" log tag, and TextureVideoHelperTest reuses it. Example
 * reuses shareApp() to fake an app that accepts shared images.
 */
package com.velviro.moonbotutils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class MoonbotToolsTest {
	/**
	 * Arbitrary bytes; tests only compare saved files with them byte for byte.
	 */
	private static final byte[] IMAGE = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
	private Activity activity;
	private MoonbotTools tools;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Clearing the cached instance makes instance() build a new one, so a news feed created by
		// an earlier test cannot carry over into openingBeforeCreatingOnlyLogs.
		MoonbotTools.instance = null;
		tools = MoonbotTools.instance();
	}

	/** What the game received, as the stand-in logs it: obj.method(text). */
	static List<String> unityMessages() {
		// Collects the messages in the order they were logged; Robolectric clears its log between
		// tests, so each test sees only its own.
		List<String> sent = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			sent.add(item.msg);
		}
		return sent;
	}

	private static int id(String name) {
		// getIdentifier returns 0 for an unknown name, and findViewById(0) then finds no view.
		return UnityPlayer.currentActivity.getResources().getIdentifier(name, "id", UnityPlayer.currentActivity.getPackageName());
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idles after the click so callbacks the dialog posts, including messages to the game,
		// have run before the test asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void newsFeedShowsAtNinetyPercentAndCloseReportsBack() {
		tools.createNewsFeed("https://newsfeed.example/news", "Menu", "OnNewsFeed");
		tools.openNewsFeed();
		Dialog feed = ShadowDialog.getLatestDialog();
		assertTrue(feed.isShowing());
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		// Both sides truncate to int; for a 1080 px wide screen the feed is (int)(972.0) = 972 px
		// wide.
		assertEquals((int) (metrics.widthPixels * 0.9), feed.getWindow().getAttributes().width);
		assertEquals((int) (metrics.heightPixels * 0.9), feed.getWindow().getAttributes().height);
		WebView web = feed.findViewById(id("nf_webview"));
		assertEquals("https://newsfeed.example/news", shadowOf(web).getLastLoadedUrl());

		feed.findViewById(id("nf_close")).performClick();
		assertFalse(feed.isShowing());
		// Closing sends exactly one message, "close", to the object and method given to
		// createNewsFeed.
		assertEquals(List.of("Menu.OnNewsFeed(close)"), unityMessages());
	}

	@Test
	public void openingBeforeCreatingOnlyLogs() {
		tools.openNewsFeed();
		assertNull(ShadowDialog.getLatestDialog());
		// The error is logged under the tag "openNewsFeed", and no dialog is created.
		assertEquals("Must create news feed before opening.", ShadowLog.getLogsForTag("openNewsFeed").get(0).msg);
	}

	@Test
	public void newsLinksStayInTheFeedAndOthersOpenABrowser() {
		tools.createNewsFeed("https://newsfeed.example/news", "Menu", "OnNewsFeed");
		tools.openNewsFeed();
		WebView web = ShadowDialog.getLatestDialog().findViewById(id("nf_webview"));
		// Both links are handled (true) by loading them into the same WebView with no activity
		// started; the second shows that an upper-case scheme and a subdomain of the feed's host
		// are still kept inside.
		for (String inside : new String[] {"https://newsfeed.example/news/2", "HTTP://Eu.NewsFeed.Example/new"}) {
			assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, inside));
			assertEquals(inside, shadowOf(web).getLastLoadedUrl());
			assertNull(shadowOf(activity).getNextStartedActivity());
		}
		// A sibling path, a host that merely ends in the same letters, another scheme and a mailto
		// link all go out as ACTION_VIEW with CATEGORY_BROWSABLE and the unchanged URI, and still
		// return true so the WebView loads nothing.
		for (String outside : new String[] {"https://newsfeed.example/about", "https://evilnewsfeed.example/news",
				"ftp://newsfeed.example/news", "mailto:news@newsfeed.example"}) {
			assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, outside));
			Intent browse = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, browse.getAction());
			assertTrue(browse.hasCategory(Intent.CATEGORY_BROWSABLE));
			assertEquals(Uri.parse(outside), browse.getData());
		}
		// With no app for the link, it is dropped and the game keeps running.
		shadowOf(activity.getApplication()).checkActivities(true);
		// checkActivities(true) makes startActivity throw ActivityNotFoundException when nothing
		// resolves the intent, so this returning true shows the plug-in handles that exception.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:news@newsfeed.example"));
	}

	@Test
	public void publicSaveWritesToPicturesScansAndToasts() throws Exception {
		tools.SaveImageToDevicePublic(IMAGE, "Moon", ".png", "Saved", "Failed");
		File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Moon").listFiles();
		assertEquals(1, saved.length);
		// Folder name, underscore, eight digits, underscore, six digits, then the extension as
		// given, e.g. Moon_12345678_123456.png.
		assertTrue(saved[0].getName().matches("Moon_\\d{8}_\\d{6}\\.png"));
		assertArrayEquals(IMAGE, Files.readAllBytes(saved[0].toPath()));
		// The media scanner is asked to index the exact file that was written.
		Intent scan = shadowOf(activity).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(Uri.fromFile(saved[0]), scan.getData());
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void storageFailuresToast() throws Exception {
		// A file where the app's folder should be makes the write fail.
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		pictures.mkdirs();
		// A plain file takes the folder's name, so the folder cannot be made there and the save
		// fails.
		new File(pictures, "Moon").createNewFile();
		tools.SaveImageToDevicePublic(IMAGE, "Moon", ".png", "Saved", "Failed");
		assertEquals("Failed", ShadowToast.getTextOfLatestToast());
		// A failed save sends no scan broadcast.
		assertTrue(shadowOf(activity).getBroadcastIntents().isEmpty());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// The check itself toasts a fixed message besides returning false.
		assertFalse(tools.isExternalStorageWritable());
		assertEquals("External Storage Not Mounted.", ShadowToast.getTextOfLatestToast());
		tools.SaveImageToDevicePublic(IMAGE, "Moon", ".png", "Saved", "Failed");
		assertEquals("Failed", ShadowToast.getTextOfLatestToast());
		// Nothing was saved, so nothing is offered for sharing.
		tools.ShareImage(IMAGE, "Moon", ".png", "My score", "Share via");
		// The own chooser is not shown either when the image could not be saved.
		tools.ShareImageFlurry(IMAGE, "Moon", ".png", "My score", "Share via");
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void privateSaveEmptiesTheFolderFirst() throws Exception {
		// App-specific external storage, the place where private copies and shared images go.
		File folder = new File(activity.getExternalFilesDir(null), "Moon");
		folder.mkdirs();
		File old = new File(folder, "old.png");
		old.createNewFile();
		File saved = tools.SaveImageToDevicePrivate(IMAGE, "Moon", ".png");
		assertFalse(old.exists());
		// After the save the folder holds only the new file, so anything already in it is deleted.
		assertArrayEquals(new File[] {saved}, folder.listFiles());
		assertArrayEquals(IMAGE, Files.readAllBytes(saved.toPath()));
	}

	@Test
	public void toastsShowTheirTextForTheirTime() {
		MoonbotTools.ShowToastLong("long");
		assertEquals("long", ShadowToast.getTextOfLatestToast());
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
		MoonbotTools.ShowToastShort("short");
		assertEquals("short", ShadowToast.getTextOfLatestToast());
		assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
	}

	private Intent chosen(String title) {
		// Pops the next started intent, expects a chooser with the given title, and returns the
		// ACTION_SEND intent it wraps.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(title, chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send;
	}

	@Test
	public void shareTextOpensTheChooser() {
		tools.shareText("Subject", "Play with me", "Share via");
		Intent send = chosen("Share via");
		assertEquals("text/plain", send.getType());
		assertEquals("Subject", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Play with me", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void shareImageSendsThePrivateCopy() {
		tools.ShareImage(IMAGE, "Moon", ".png", "My score", "Share via");
		Intent send = chosen("Share via");
		assertEquals("image/*", send.getType());
		File[] saved = new File(activity.getExternalFilesDir(null), "Moon").listFiles();
		// The shared stream is a file URI for the private copy, not a file in the public Pictures
		// folder.
		assertEquals(Uri.fromFile(saved[0]), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("My score", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	/**
	 * Builds the minimum that a share row needs: an activity named after the package plus
	 * ".Share", and a nonLocalizedLabel that loadLabel returns as the app's name.
	 */
	static ResolveInfo shareApp(String packageName, String label) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = packageName;
		info.activityInfo.name = packageName + ".Share";
		info.activityInfo.applicationInfo = new ApplicationInfo();
		info.activityInfo.applicationInfo.packageName = packageName;
		info.activityInfo.applicationInfo.nonLocalizedLabel = label;
		return info;
	}

	@Test
	public void ownChooserListsShareAppsAndStartsThePickedOne() {
		Intent takesImages = new Intent(Intent.ACTION_SEND).setType("image/*");
		// Both apps answer the same intent and are listed in the order they were registered, so
		// row 1 is Mail.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(takesImages, shareApp("com.chat", "Chat"));
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(takesImages, shareApp("com.mail", "Mail"));
		tools.ShareImageFlurry(IMAGE, "Moon", ".png", "My score", "Share via");

		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Share via", shadowOf(chooser).getTitle());
		assertEquals(activity.getResources().getIdentifier("ic_action_share", "drawable", activity.getPackageName()), shadowOf(chooser).getIconId());
		assertEquals(2, chooser.getListView().getAdapter().getCount());
		// The row shows the app label as its text and the app icon as its left compound drawable,
		// at index 0.
		TextView row = (TextView) chooser.getListView().getAdapter().getView(1, null, chooser.getListView());
		assertEquals("Mail", row.getText().toString());
		assertNotNull(row.getCompoundDrawables()[0]);

		shadowOf(chooser).clickOnItem(1);
		// Picking a row reports the app's label to ScreenShotPreview, then starts an explicit send
		// to that app's activity, with the same stream and text ShareImage uses.
		assertEquals(List.of("ScreenShotPreview.AndroidShareActivity(Mail)"), unityMessages());
		Intent send = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.mail.Share", send.getComponent().getClassName());
		assertEquals(Intent.ACTION_SEND, send.getAction());
		File[] saved = new File(activity.getExternalFilesDir(null), "Moon").listFiles();
		assertEquals(Uri.fromFile(saved[0]), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("My score", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void internetVideoPlaysFullScreenUntilItEnds() {
		tools.PlayInternetVideo("https://videos.example/trailer.mp4");
		Intent play = shadowOf(activity).getNextStartedActivity();
		assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());

		// Starting the player with the intent the plug-in launched passes its URLEXTRA through to
		// onCreate.
		ActivityController<VideoPlayerActivity> player = Robolectric.buildActivity(VideoPlayerActivity.class, play).setup();
		ViewGroup content = player.get().findViewById(android.R.id.content);
		ShadowVideoView video = shadowOf((VideoView) content.getChildAt(0));
		assertEquals("https://videos.example/trailer.mp4", video.getVideoURIString());
		// START means start() was called right after the URI was set.
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		assertFalse(player.get().isFinishing());
		// onCompletion ignores its player argument, so null is enough to make the activity finish.
		video.getOnCompletionListener().onCompletion(null);
		assertTrue(player.get().isFinishing());
	}

	@Test
	public void dialogsReportTheirButtons() {
		tools.ShowDialogOneButton("Title", "Message", "OK");
		AlertDialog one = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Message", shadowOf(one).getMessage());
		// The one-button dialog's button is the negative one, and pressing it sends nothing, so
		// the final list has no entry for it.
		click(one, DialogInterface.BUTTON_NEGATIVE);

		tools.ShowDialogTwoButtons("Shop", "OnBuy", "Buy?", "Buy the moon?", "No", "Yes");
		// A negative press on the two-button dialog sends nothing, and a positive press sends
		// "true".
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		tools.ShowDialogTwoButtons("Shop", "OnBuy", "Buy?", "Buy the moon?", "No", "Yes");
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);

		// Positive, neutral and negative map to OnYes "yes", OnLater "notnow" and OnNever "never",
		// in that order in the final list.
		int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE};
		for (int button : buttons) {
			tools.ShowDialogThreeButtons("Rate", "OnYes", "OnLater", "OnNever", "Rate us", "Like it?", "Yes", "Later", "Never");
			click(ShadowAlertDialog.getLatestAlertDialog(), button);
		}
		assertEquals(List.of("Shop.OnBuy(true)", "Rate.OnYes(yes)", "Rate.OnLater(notnow)", "Rate.OnNever(never)"), unityMessages());
	}
}
