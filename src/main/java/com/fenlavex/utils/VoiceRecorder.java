/*
 * Records about four seconds of microphone audio and plays it straight back, reporting each stage
 * to a VoiceListener. start arms a 0.1-second countdown, and update runs it down with each frame's
 * delta. When the countdown crosses zero, recordAudio opens the devices and hands the blocking
 * work to a worker thread, which posts startRecording, startPlayback and finished in that order.
 * The listener is called without a null check, so setListener must come before start.
 */
package com.fenlavex.utils;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.AudioDevice;
import com.badlogic.gdx.audio.AudioRecorder;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.fenlavex.bear.Game;
import com.fenlavex.interfaces.VoiceListener;

public class VoiceRecorder extends BaseClass{
	private VoiceListener listener;
	public VoiceRecorder(Game game) {
		super(game);
	}
	public void setListener(VoiceListener listener){
		this.listener = listener;
	}
	/**
	 * Seconds left before recording begins; at zero or below, update does nothing, so each start
	 * triggers one recording.
	 */
	private float recordAudioT = 0;
	public void update(float delta){
		if (recordAudioT > 0){
			recordAudioT -= delta;
			if (recordAudioT <= 0) recordAudio();
		}
	}
	public void start(){
		recordAudioT = 0.1f;
		a.music.setVolume(0);
		m.MUSIC_VOLUME = 0;
	}
	private void recordAudio(){
		final boolean isMono = true;
		// 176400 mono samples at 44100 Hz is four seconds of recording.
		final short[] data = new short[44100 * 2 * 2];
		final short halfData[] = new short[data.length / 2];

		AudioRecorder recorder;
		AudioDevice player;
		try{
			recorder = Gdx.audio.newAudioRecorder(44100, isMono);
			player = Gdx.audio.newAudioDevice(44100, isMono);
		}
		catch(GdxRuntimeException | IllegalStateException | IllegalArgumentException e){
			// If either device fails to open, the attempt ends here and no thread is started.
			listener.failedToRecord();
			return;
		}
		final AudioRecorder rec = recorder;
		final AudioDevice p = player;
		// Recording and playback block, so they run off the calling thread; listener callbacks
		// are posted back to the render thread, which owns the Spine state they change.
		new Thread(new Runnable(){
			@Override public void run(){
				Gdx.app.postRunnable(new Runnable(){
					@Override public void run(){
						listener.startRecording();
					}
				});
				rec.read(data, 0, data.length);
				rec.dispose();
				int index = 0;
		        for (int i = 0; i < data.length; i++)
		        {
		            // Keeping every second sample leaves 88200 samples, which the 44100 Hz device
		            // plays in two seconds, at double speed and pitch.
		            if (i % 2 == 0) halfData[index++] = data[i];
		        }
				Gdx.app.postRunnable(new Runnable(){
					@Override public void run(){
						listener.startPlayback();
					}
				});
		        p.writeSamples(halfData, 0, halfData.length);
				p.dispose();
				Gdx.app.postRunnable(new Runnable(){
					@Override public void run(){
						listener.finished();
					}
				});
			}
		}).start();
	}
}
