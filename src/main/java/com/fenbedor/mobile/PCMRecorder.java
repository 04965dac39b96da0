package com.fenbedor.mobile;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.util.Arrays;

public class PCMRecorder {

	private static final int RECORDER_SAMPLERATE = 16000;
	private static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
	private static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
	private static final int BytesPerElement = 2; // 2 bytes in 16bit format

	private static PCMRecorder instance = null;
	private static final int BufferElements2Rec = 1024; // 1024 samples, 2048 bytes per read

	private AudioRecord recorder = null;
	private Thread recordingThread = null;
	public volatile boolean isRecording = false;
	public boolean paused = false;

	private PCMRecorder() {
		// This class is not publicly instantiable
	}
	
  	public static PCMRecorder getInstance() {
		if (instance == null) {
			instance = new PCMRecorder();
		}
		return instance;
	}
	
	// Converts samples to little-endian bytes and clears the sample buffer
	private byte[] short2byte(short[] sData) {
		int shortArrsize = sData.length;
		byte[] bytes = new byte[shortArrsize * 2];

		for (int i = 0; i < shortArrsize; i++) {
			bytes[i * 2] = (byte) (sData[i] & 0x00FF);
			bytes[(i * 2) + 1] = (byte) (sData[i] >> 8);
			// Zeroing here leaves the buffer cleared for the next read.
			sData[i] = 0;
		}
		
		return bytes;

	}

	public void startRecording() {
		// The lock lets only one start or stop run at a time, so a second start while recording
		// only logs.
		synchronized(this) {
			if (isRecording) {
				Log.d("SecureNet", "java startRecording already ...");
			}
			else {
				Log.d("SecureNet", "java startRecording ...");
				isRecording = true;
				
				// 1024 samples at 2 bytes each is 2048 bytes. That is also the size of each read,
				// and it holds 64 ms of audio at 16000 Hz.
				int bufferSize = BufferElements2Rec * BytesPerElement;
	
				recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
						RECORDER_SAMPLERATE, RECORDER_CHANNELS,
						RECORDER_AUDIO_ENCODING, bufferSize);
				recorder.startRecording();
	
				recordingThread = new Thread(new Runnable() {
					@Override
					public void run() {
						short sData[] = new short[BufferElements2Rec];
	
						// The loop ends once stopRecording clears the flag. The last read is still
						// converted and sent; only the samples a read returned are sent, and none
						// after an error code.
						while (isRecording) {
							int read = recorder.read(sData, 0, BufferElements2Rec);
							if (read <= 0) continue;
							byte[] bData = Arrays.copyOf(short2byte(sData), read * BytesPerElement);
							
							MobileActivity.nativeSendAudioData(bData);
						}
					}
				}, "AudioRecorder Thread");
				recordingThread.start();
			}
		}
	}
	
	public void stopRecording() {
		synchronized(this) {
			if (null != recorder) {
				isRecording = false;
				try {
					// The thread must end before the recorder is stopped and released, because the
					// thread still calls read on it.
					recordingThread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				recorder.stop();
				recorder.release();
				recorder = null;
				recordingThread = null;
				Log.d("SecureNet", "java stopRecording ...");
			}
			else {
				Log.d("SecureNet", "java stopRecording null == recorder...");
			}
		}
	}
}
