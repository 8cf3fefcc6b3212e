/*
 * Drives TextureVideoHelper through load, play, per-update frame checks and CleanUp under
 * Robolectric's media shadows. setUp maps the asset's file descriptor to the data source "clip",
 * with a 1000 ms duration and a 64x32 frame at 0.1 s, then gives the helper its texture and its
 * game object. frameArrives() plays the platform's part when the player queues a frame. Messages
 * to the game are read back through MoonbotToolsTest.unityMessages().
 */
package com.velviro.moonbotutils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.velviro.moonbotutils.MoonbotToolsTest.unityMessages;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class TextureVideoHelperTest {
	/**
	 * JUnit builds a new test object per test, so each test gets its own helper.
	 */
	private final TextureVideoHelper helper = new TextureVideoHelper();

	@Before
	public void setUp() {
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		// Robolectric decodes nothing: the asset's data source gets a 1 s duration and a 64x32 frame at 0.1 s.
		DataSource.setFileDescriptorTransform((fd, offset) -> "clip");
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource("clip"), 100000, Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888));
		helper.SetTextureSurface(1, 2);
		helper.SetGameObjData("Screen");
	}

	/** What the platform does when the player has queued a frame into the surface. */
	private void frameArrives() {
		// Reads the helper's private surface and calls SurfaceTexture's static
		// postEventFromNative, which posts the frame-available callback to the main looper; the
		// idle then runs it.
		SurfaceTexture surface = ReflectionHelpers.getField(helper, "surface");
		ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
				ClassParameter.from(WeakReference.class, new WeakReference<>(surface)));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void assetVideoPlaysIntoTheTexture() {
		helper.SetVideoFile("clip.mp4");
		helper.LoadVideo();
		// The extents come from the 0.1 s frame and are known at once, before the looper runs.
		assertArrayEquals(new int[] {64, 32}, helper.VideoExtents(0, 0));
		shadowOf(Looper.getMainLooper()).idle();
		// The prepared message only arrives once the looper has run.
		assertEquals(List.of("Screen.VideoPrepared(prepared)"), unityMessages());

		helper.PlayVideo();
		assertFalse(helper.UpdateVideoFrame());
		frameArrives();
		assertTrue(helper.UpdateVideoFrame());
		// The first true clears the flag, so a second update without a new frame returns false.
		assertFalse(helper.UpdateVideoFrame());

		// One second covers the 1000 ms duration, so completion is reported.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(List.of("Screen.VideoPrepared(prepared)", "Screen.VideoComplete(complete)"), unityMessages());
		helper.CleanUp();
	}

	@Test
	public void missingAssetLeavesTheSizeAtZero() {
		helper.SetVideoFile("missing.mp4");
		helper.LoadVideo();
		assertArrayEquals(new int[] {0, 0}, helper.VideoExtents(0, 0));
		assertFalse(helper.UpdateVideoFrame());
		helper.CleanUp();
	}

	@Test
	public void clipWithoutAFrameAtATenthOfASecondStillPlays() {
		// Without a frame at 0.1 s the extents stay {0, 0}, yet the clip still prepares.
		ShadowMediaMetadataRetriever.reset();
		helper.SetVideoFile("clip.mp4");
		helper.LoadVideo();
		assertArrayEquals(new int[] {0, 0}, helper.VideoExtents(0, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("Screen.VideoPrepared(prepared)"), unityMessages());
		assertFalse(helper.UpdateVideoFrame());
		helper.CleanUp();
	}

	@Test
	public void cleanUpReleasesAPlayerThatNeverPlayed() {
		// As on a device, a call in the wrong state throws.
		ShadowMediaPlayer player = shadowOf(TextureVideoHelper.getMediaPlayerInstance());
		// With ASSERT, any call the player's state forbids throws, so the test passes only if
		// CleanUp makes no such call on an unplayed player and leaves it in END.
		player.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
		helper.CleanUp();
		assertEquals(ShadowMediaPlayer.State.END, player.getState());
	}
}
