package com.velviro.moonbotutils;

import android.graphics.SurfaceTexture;

/**
 * Takes the video into the Unity texture. The MediaPlayer draws into the helper's SurfaceTexture
 * on that texture; draw(), on the caller's GL thread, latches the newest frame into it.
 */
public class TextureVideoOpenGL implements SurfaceTexture.OnFrameAvailableListener {
	private SurfaceTexture videoTexture;
	private boolean frameAvailable = false;

	public TextureVideoOpenGL(SurfaceTexture surface, int textureID, int width, int height){
		videoTexture = surface;
		videoTexture.setOnFrameAvailableListener(this);
	}

	public SurfaceTexture getVideoTexture(){
		return videoTexture;
	}

	public synchronized void onFrameAvailable(SurfaceTexture surfaceTexture){
		frameAvailable = true;
	}

	/**
	 * Returns true when a frame arrived since the last call and is now in the texture.
	 */
	public synchronized boolean draw(){
		if(!frameAvailable){
			return false;
		}
		videoTexture.updateTexImage();
		frameAvailable = false;
		return true;
	}

	/**
	 * Stops listening for frames; the helper's surface stays for the next LoadVideo.
	 */
	public void deinitGLComponents(){
		videoTexture.setOnFrameAvailableListener(null);
	}
}
