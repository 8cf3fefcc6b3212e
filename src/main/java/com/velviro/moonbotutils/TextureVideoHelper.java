/*
 * Plays a video from the app's assets into OpenGL textures for Unity. Setters store the texture
 * IDs, file name, looping flag and Unity object name; LoadVideo then resets the shared
 * MediaPlayer, uploads a still frame into one texture and connects the player to a
 * TextureVideoOpenGL renderer built on the other, and UpdateVideoFrame asks that renderer to draw.
 * SetTextureSurface must run before LoadVideo, and the GLES20 calls need a current GL context on
 * the calling thread. The MediaPlayer is static and shared, so loading or cleaning up in one
 * helper affects every other instance.
 */
package com.velviro.moonbotutils;

import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;
import android.view.Surface;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.nio.IntBuffer;

public class TextureVideoHelper implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {

	/**
	 * Created lazily and set back to null by CleanUp, so the next access builds a fresh player.
	 */
	private static MediaPlayer mediaPlayerInstance = null;
    public static MediaPlayer getMediaPlayerInstance(){
        if(mediaPlayerInstance == null) {
            mediaPlayerInstance = new MediaPlayer();
        }
        return mediaPlayerInstance;
    }

	private int textureID;
	private SurfaceTexture surface;
	private boolean videoLooping = false;
	private TextureVideoOpenGL renderer;
	private String fileName;
	private String unityObj;
	
	/**
	 * Receives the still frame; textureID is kept for the SurfaceTexture and renderer.
	 */
	private int firstFrameID;
	
	private int videoWidth = 0;
	private int videoHeight = 0;
	/**
	 * Identity unless SetThumbnailScale has flipped it; applied to the still frame before upload.
	 */
	private Matrix matrix = new Matrix();
	
	
	public void SetTextureSurface(int id, int ffid){
		textureID = id;
		firstFrameID = ffid;		
        surface = new SurfaceTexture(textureID);
	}
	
	public void SetVideoLooping(boolean loop){
		videoLooping = loop;
	}
	
	public void SetVideoFile(String filename){
		fileName = filename;
	}
	
	public void SetGameObjData(String obj){
		unityObj = obj;
	}
	
	/**
	 * Each call multiplies in another vertical flip, so two calls cancel out.
	 */
	public void SetThumbnailScale(){
		matrix.preScale(1, -1);
	}
	
	public void LoadVideo(){
		videoWidth = 0;
		videoHeight = 0;
		// Returns the player to idle so a new data source can be set, and the old renderer's GL
		// parts are freed before a new one is built.
		getMediaPlayerInstance().reset();
		if(renderer != null){
			renderer.deinitGLComponents();
			renderer = null;
		}
		AssetFileDescriptor afd = null;
        try {
            // A missing asset is ignored: afd stays null, no data source or frame is set, and the
            // steps below still run with size 0.
            afd = UnityPlayer.currentActivity.getAssets().openFd(fileName);
        } catch (IOException e) {
        }
        try {
        	if (afd != null) {
                getMediaPlayerInstance().setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
				mmr.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                
				// Remember the bound texture so it can be restored after uploading the first frame.
				IntBuffer previousTEX = IntBuffer.allocate(1); 
				GLES20.glGetIntegerv(GLES20.GL_TEXTURE_BINDING_2D, previousTEX);
				
                // The previous sync frame at 100000 µs (0.1 s). Its size
                // becomes the reported video size; without a frame the size stays 0 and no
                // thumbnail is uploaded.
                Bitmap frame = mmr.getFrameAtTime(100000,MediaMetadataRetriever.OPTION_PREVIOUS_SYNC);
                if (frame != null) {
                    videoHeight = frame.getHeight();
                    videoWidth = frame.getWidth();
                    
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, firstFrameID);
		            // Alignment 1 lets rows of any byte width upload without padding.
		            GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
		            // Copies the frame through the matrix, so after SetThumbnailScale the upload
		            // is upside down relative to the decoded frame.
		            Bitmap flipped = Bitmap.createBitmap(frame, 0, 0, frame.getWidth(), frame.getHeight(), matrix, true); 
                    GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, flipped, 0);
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, previousTEX.get());
                    
                    // texImage2D has copied the pixels into GL, so both bitmaps can be freed at
                    // once.
                    frame.recycle();
                    flipped.recycle();
                }
                mmr.release();
        		afd.close();
            }
        	// Built even when no frame was read, with width and height 0.
        	renderer = new TextureVideoOpenGL(surface, textureID, videoWidth, videoHeight);
			
            getMediaPlayerInstance().setAudioStreamType(AudioManager.STREAM_MUSIC);
            getMediaPlayerInstance().setSurface(new Surface(renderer.getVideoTexture()));
            // Preparation ends later and is reported as VideoPrepared; calling start before then
            // is an invalid MediaPlayer state.
            getMediaPlayerInstance().prepareAsync();

        	getMediaPlayerInstance().setOnPreparedListener(this);
        	getMediaPlayerInstance().setOnErrorListener(this);
        	getMediaPlayerInstance().setOnCompletionListener(this);
        	
        	getMediaPlayerInstance().setLooping(videoLooping);      	      	
        } catch (Exception e) { 
        	Log.d("VideoPlayerHelper", "Could not create Media Player");
            e.printStackTrace();
        }
	}
	
	/**
	 * The w and h arguments are ignored; the result is the still frame's size, or {0, 0} when no
	 * frame was read.
	 */
	public int[] VideoExtents(int w, int h){
		return new int[]{videoWidth, videoHeight};
	}
	
	public void PlayVideo(){
		getMediaPlayerInstance().start();
	}
	
	public boolean UpdateVideoFrame() {
		// Needs a prior LoadVideo, since renderer is null before it and after CleanUp.
		return renderer.draw();
	}
	
	public void SeekTo(int position){
		try{
			getMediaPlayerInstance().seekTo(position);
		} catch(Exception e){
			Log.e("TextureVideoHelper", "Could not seek to position");
		}
	}
	
	public void Rewind(){
		// Pausing first leaves the player stopped at position 0 until PlayVideo or OnResume.
		getMediaPlayerInstance().pause();
		getMediaPlayerInstance().seekTo(0);
	}
	
	public void onCompletion(MediaPlayer mp) {
		UnityPlayer.UnitySendMessage(unityObj,"VideoComplete","complete");
	}

	public boolean onError(MediaPlayer mp, int what, int extra) {
		UnityPlayer.UnitySendMessage(unityObj,"VideoError", "ERROR: "+Integer.toString(what)+" "+Integer.toString(extra));
		// Returning false makes MediaPlayer call onCompletion too, so Unity also receives
		// VideoComplete after VideoError.
		return false;
	}

	public void onPrepared(MediaPlayer mp) {
		UnityPlayer.UnitySendMessage(unityObj,"VideoPrepared","prepared");
	}
	
	public void OnPause(){
		if(getMediaPlayerInstance().isPlaying()) {
            getMediaPlayerInstance().pause();
        }
	}
	
	public void OnResume(){
		// Starts playback even if the video was already paused before the app paused.
		getMediaPlayerInstance().start();
	}
	
	public void CleanUp(){
		// stop throws in states such as idle or preparing; release frees the player in any state.
		if(getMediaPlayerInstance().isPlaying()) {
			getMediaPlayerInstance().stop();
		}
		getMediaPlayerInstance().release();
		// A released player cannot be used again, so the field is cleared for the getter to build
		// a new one.
		mediaPlayerInstance = null;
		if(renderer != null){
			renderer.deinitGLComponents();
			renderer = null;
		}
	}
}
