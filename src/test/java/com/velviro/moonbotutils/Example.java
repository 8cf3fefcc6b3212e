/*
 * Walks one game session through every plug-in feature in turn, against a single Robolectric
 * activity installed as UnityPlayer.currentActivity before the first plug-in call. After each
 * call, show() drains the main looper before it prints a label, so posted dialogs, toasts and
 * Unity messages appear ahead of that label. started() then pops and prints the intent the step
 * launched. The news feed, storage, share and dialog steps use stock shadows, while the texture
 * video step first tells the media shadows what the asset holds.
 */
package com.velviro.moonbotutils;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The start: plays Unity's part under Robolectric (mvn -B test -Dtest=Example) and prints what the
 * plug-in shows and sends back; the "Unity" log lines are what the game would receive. It checks
 * nothing: the tests do.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	/**
	 * Set once in playUnity and read by started(), which pops intents from this activity's shadow.
	 */
	private Activity game;

	/**
	 * Runs all work queued on the main looper before printing, so output caused by the previous
	 * call comes out above its label and not below.
	 */
	private void show(String what) {
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("== " + what);
	}

	/**
	 * Each call consumes one started intent, so the calls must match the steps that start
	 * activities, in order. For a chooser, the wrapped EXTRA_INTENT is printed too.
	 */
	private void started() {
		Intent intent = shadowOf(game).getNextStartedActivity();
		Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
		System.out.println("   started " + intent + (inner == null ? "" : " around " + inner) + " extras " + intent.getExtras());
	}

	@Test
	public void playUnity() {
		// Sends every Log line to the console, including those with the "Unity" tag that carry the
		// game's messages.
		ShadowLog.stream = System.out;
		game = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = game;
		// With storage reported as mounted the saves are attempted; MoonbotToolsTest shows that an
		// unmounted state makes them toast a failure instead.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MoonbotTools tools = MoonbotTools.instance();
		byte[] image = {(byte) 0x89, 'P', 'N', 'G'};

		// No feed exists yet, so this first call only logs an error and shows no dialog.
		tools.openNewsFeed();
		tools.createNewsFeed("https://newsfeed.example/news", "Menu", "OnNewsFeed");
		tools.openNewsFeed();
		Dialog feed = ShadowDialog.getLatestDialog();
		int id = game.getResources().getIdentifier("nf_webview", "id", game.getPackageName());
		WebView web = feed.findViewById(id);
		show("news feed showing " + feed.isShowing() + ", " + feed.getWindow().getAttributes().width + "x"
				+ feed.getWindow().getAttributes().height + ", loading " + shadowOf(web).getLastLoadedUrl());
		// This link is outside the feed, so it starts a browser intent, which started() prints
		// next.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://other.example/page");
		started();
		feed.findViewById(game.getResources().getIdentifier("nf_close", "id", game.getPackageName())).performClick();
		show("news feed closed");

		tools.SaveImageToDevicePublic(image, "Moonbot", ".png", "Saved to your gallery", "Could not save");
		show("toast " + ShadowToast.getTextOfLatestToast() + ", broadcast " + shadowOf(game).getBroadcastIntents());
		show("private copy " + tools.SaveImageToDevicePrivate(image, "Moonbot", ".png"));
		MoonbotTools.ShowToastLong("Welcome back");
		show("toast " + ShadowToast.getTextOfLatestToast());

		tools.shareText("Moonbot", "Beat my score!", "Share with");
		show("share text");
		started();
		tools.ShareImage(image, "Moonbot", ".png", "Beat my score!", "Share with");
		show("share image");
		started();

		ResolveInfo chat = MoonbotToolsTest.shareApp("com.example.chat", "Chat");
		shadowOf(game.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/*"), chat);
		tools.ShareImageFlurry(image, "Moonbot", ".png", "Beat my score!", "Share with");
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		show("own chooser '" + shadowOf(chooser).getTitle() + "' lists " + chooser.getListView().getAdapter().getCount() + " app(s); picking the first");
		shadowOf(chooser).clickOnItem(0);
		started();

		tools.PlayInternetVideo("https://videos.example/trailer.mp4");
		show("internet video");
		started();

		tools.ShowDialogThreeButtons("Rate", "OnYes", "OnLater", "OnNever", "Rate us", "Enjoying Moonbot?", "Yes", "Later", "Never");
		AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
		show("dialog '" + shadowOf(rate).getTitle() + "': " + shadowOf(rate).getMessage() + "; pressing Later");
		// Later is the neutral button, which reports OnLater with "notnow" to the Rate object.
		rate.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		show("dialog closed");

		// Robolectric decodes no video: it is told the asset's length and its frame at 0.1 s.
		DataSource.setFileDescriptorTransform((fd, offset) -> "clip");
		// MediaInfo(2000, 0) gives a 2000 ms duration and no preparation delay, so idling 2 s at
		// the end plays the clip through to completion.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		// The frame at 100000 µs (0.1 s) is 320x180, so VideoExtents prints [320, 180].
		ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource("clip"), 100000, Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888));
		TextureVideoHelper video = new TextureVideoHelper();
		video.SetTextureSurface(1, 2);
		video.SetVideoFile("clip.mp4");
		video.SetGameObjData("Screen");
		video.SetThumbnailScale();
		video.LoadVideo();
		show("texture video extents " + Arrays.toString(video.VideoExtents(0, 0)));
		video.PlayVideo();
		// No frame has been queued into the surface yet, so this prints false.
		show("new frame this update: " + video.UpdateVideoFrame());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		video.CleanUp();
		show("texture video done");
	}
}
