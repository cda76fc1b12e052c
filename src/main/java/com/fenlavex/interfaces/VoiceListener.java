/*
 * Four no-argument callbacks for the stages of recording and playing back a voice.
 */
package com.fenlavex.interfaces;

public interface VoiceListener {
	void startRecording();

	void failedToRecord();

	void startPlayback();

	void finished();
}
