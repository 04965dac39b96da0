package com.fenbedor.mobile;

import android.annotation.TargetApi;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.util.List;

public class Scanner implements SurfaceTexture.OnFrameAvailableListener {
	private Camera camera = null;
	private SurfaceTexture surfaceTexture;
	private Boolean is_focus = false;
	private boolean support_focus = false;
	
	private static Scanner instance = null;
	
	private Handler autoFocusHandler;
	private Scanner() {
		// This class is not publicly instantiable
	}
	
  	public static Scanner getInstance() {
		if (instance == null) {
			instance = new Scanner();
		}
		return instance;
	}

	public boolean isRunning = false;
	public boolean paused = false;
	
	private String mTargetFocusMode = Camera.Parameters.FOCUS_MODE_AUTO;
		
  	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH) public void start() {
		if (null == camera) {
			camera = getCameraInstance();
			
			if (null != camera) {
				if (null == autoFocusHandler) {
					autoFocusHandler = new Handler();
				}
				
				// Frames come back through the buffer callback; this texture exists only so the
				// preview has a target to draw to.
				surfaceTexture = new SurfaceTexture(10);
				surfaceTexture.setOnFrameAvailableListener(this);
				
				try {
					camera.setPreviewTexture(surfaceTexture);
				} catch (IOException e) {
					e.printStackTrace();
					// The camera and texture are released, so a later start opens them again.
					camera.release();
					surfaceTexture.release();
					camera = null;
					return;
				}
	
				Camera.Parameters parameters = camera.getParameters();
				
				// Pick the smallest supported preview size exceeding 800 in either dimension
				List<Camera.Size> supportedSizes = parameters.getSupportedPreviewSizes();
				int i = supportedSizes.size()-1;
				while(i >= 0) {
					Log.d("CameraController", "size: "+supportedSizes.get(i).width+" :"+supportedSizes.get(i).height);
					if (supportedSizes.get(i).width > 800 || supportedSizes.get(i).height > 800) {
						break;
					}
					i--;
				}
				if(i == -1)
					i = 0;
				parameters.setPreviewSize(supportedSizes.get(i).width, supportedSizes.get(i).height);
	
				List<int[]> frameRates = parameters.getSupportedPreviewFpsRange();
				// Takes the last range the camera reports.
				int last = frameRates.size() - 1;
				int minFps = frameRates.get(last)[Camera.Parameters.PREVIEW_FPS_MIN_INDEX];
				int maxFps = frameRates.get(last)[Camera.Parameters.PREVIEW_FPS_MAX_INDEX];
				parameters.setPreviewFpsRange(minFps, maxFps);
				
				List<String> supportedFocusModes = parameters.getSupportedFocusModes();
				if(supportedFocusModes.indexOf(mTargetFocusMode) >= 0){
					parameters.setFocusMode(mTargetFocusMode);
				}
				else {
					Log.w("SecureNet","Cannot set the focus mode to "+mTargetFocusMode+" becuase the mode is not supported.");
				}
				
				int minExposureCompensation = parameters.getMinExposureCompensation();
	            int maxExposureCompensation = parameters.getMaxExposureCompensation();
	            // This is the midpoint of the range, truncated toward zero. For example, -12..12
	            // gives 0 and -3..2 gives 0.
	            int exposureValue = (minExposureCompensation + maxExposureCompensation) / 2;
	            parameters.setExposureCompensation(exposureValue);
				
	            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && parameters.isAutoExposureLockSupported()){
	                parameters.setAutoExposureLock(false);
	            }
	            

				if (parameters.isZoomSupported()) {
					int zoom = 2;
					// Zoom is capped at the camera's maximum, so a camera with maxZoom 1 gets 1.
					parameters.setZoom((zoom > parameters.getMaxZoom()) ? parameters.getMaxZoom() : zoom);
				}
				
				camera.setParameters(parameters);
				// Buffer size is width times height times bits per pixel, divided by 8. For
				// example, 1280x720 at 12 bits per pixel gives 1382400 bytes.
				int numBytes = parameters.getPreviewSize().width * parameters.getPreviewSize().height * ImageFormat.getBitsPerPixel(parameters.getPreviewFormat()) / 8;
				final int BUFFER_NUM = 3;
				// Three buffers rotate between the camera and the callback. Each one must be
				// handed back, or frames stop once all are in use.
				for(int j=0; j<BUFFER_NUM; ++j) {
					camera.addCallbackBuffer(new byte[numBytes]);
				}
				camera.setPreviewCallbackWithBuffer(previewCb);
				camera.startPreview();
				
				try {
					// This first autofocus starts a cycle: each callback schedules the next
					// attempt 1000 ms later.
					camera.autoFocus(autoFocusCB);
					synchronized(is_focus) {
						is_focus = false;
						support_focus = true;
					}
				} catch (Exception e) {
					// Without autofocus, every frame is reported as focused.
					support_focus = false;
					e.printStackTrace();
					
    	        	Log.w("SecureNet","Do not supprot autoFocus");
				}
				Log.d("SecureNet", "camera started");
				isRunning = true;
			}
		}
	}

	public void stop() {
		if (null != camera) {
			
			// Clears the preview callback before the camera is released so that no more frames
			// reach the native side.
			camera.setPreviewCallback(null);
			// The pending autofocus run is dropped, so it cannot start a cycle on a later camera.
			autoFocusHandler.removeCallbacks(doAutoFocus);
			try {
				camera.cancelAutoFocus();
			} catch (Exception e) {
				e.printStackTrace();
    	        Log.w("SecureNet","Do not supprot autoFocus");
			}
			synchronized (is_focus) {
				is_focus = false;
			}
			
			camera.stopPreview();
			camera.release();
			camera = null;
			surfaceTexture.release();

			Log.d("SecureNet", "camera stopped");
			isRunning = false;
		}
	}
	
	private Runnable doAutoFocus = new Runnable() {
        @Override
        public void run() {

            // The check skips focusing when a delayed run fires after stop has cleared the camera.
            if ( null != camera ) {
				camera.autoFocus(autoFocusCB);
            }
        }
    };

	public static Camera getCameraInstance() {
		Camera c = null;
		try {
			c = Camera.open();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return c;
	}

	Camera.PreviewCallback previewCb = new Camera.PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
	        Camera.Parameters parameters;
	        try {
	        	// A frame can arrive while the camera is being released. If the parameters cannot
	        	// be read, the frame is dropped and its buffer is not returned.
	        	parameters = camera.getParameters();
	        }
	        catch(Exception e) {
	        	return;
	        }
	        Camera.Size size = parameters.getPreviewSize();
	
	        // A frame counts as focused once after each successful autofocus, or always without autofocus support
	        boolean focus = false;
	        synchronized (is_focus) {
	        	if (is_focus || !support_focus) {
	        		focus = true;
		        	is_focus = false;
		        }
			}
	        
			MobileActivity.nativeSendImageData(size.width, size.height, data, focus);
			// Handing the buffer back keeps the three-buffer rotation going.
			camera.addCallbackBuffer(data);
		}
	};

	Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback() {
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			// Only a successful focus marks the next frame; a failed attempt just retries.
			if (success) {
	        	synchronized(is_focus) {
	        		is_focus = true;
	        	}
			}
            autoFocusHandler.postDelayed(doAutoFocus, 1000);
        }
	};

	@Override
	public void onFrameAvailable(SurfaceTexture surfaceTexture) {
	}
}
