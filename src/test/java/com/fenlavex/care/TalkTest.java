/*
 * Tests the kitchen microphone with Gdx.audio replaced by mocks. The recorder fills every read
 * with alternating 7 and 9 samples, and the device keeps the last samples written. A wrapper
 * placed in the recorder's listener field records the thread of each callback before passing it
 * on. The second test makes recorder creation throw and checks the harness log and the music
 * volume.
 */
package com.fenlavex.care;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.AudioDevice;
import com.badlogic.gdx.audio.AudioRecorder;
import com.badlogic.gdx.backends.headless.mock.audio.MockAudio;
import com.badlogic.gdx.backends.headless.mock.audio.MockAudioDevice;
import com.badlogic.gdx.backends.headless.mock.audio.MockAudioRecorder;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.fenlavex.GameHarness;
import com.fenlavex.interfaces.VoiceListener;

public class TalkTest {
	/**
	 * Holds the last buffer given to the mock audio device; it stays null until playback writes.
	 */
	short[] played;

	/** A tap on the kitchen microphone records the voice and plays it back. */
	@Test
	public void micRecordsAndPlaysTheVoiceBack() {
		GameHarness h = new GameHarness().startInMainRoom();
		// Replaced after start, so only devices created from the microphone tap onward use these
		// mocks.
		Gdx.audio = new MockAudio() {
			@Override
			public AudioRecorder newAudioRecorder(int rate, boolean mono) {
				return new MockAudioRecorder() {
					@Override
					public void read(short[] data, int offset, int n) {
						for (int i = 0; i < n; i++) data[offset + i] = (short) (i % 2 == 0 ? 7 : 9);
					}
				};
			}

			@Override
			public AudioDevice newAudioDevice(int rate, boolean mono) {
				return new MockAudioDevice() {
					@Override
					public void writeSamples(short[] s, int offset, int n) {
						played = Arrays.copyOfRange(s, offset, offset + n);
					}
				};
			}
		};
		// The kitchen's listener changes Spine state, so each call must come on the render thread.
		Object recorder = GameHarness.get(h.main.g.mainRoom.kitchen, "voiceRecorder");
		VoiceListener kitchen = (VoiceListener) GameHarness.get(recorder, "listener");
		List<Thread> calls = new ArrayList<>();
		GameHarness.set(recorder, "listener", new VoiceListener() {
			public void startRecording() {
				calls.add(Thread.currentThread());
				kitchen.startRecording();
			}

			public void failedToRecord() {
				kitchen.failedToRecord();
			}

			public void startPlayback() {
				calls.add(Thread.currentThread());
				kitchen.startPlayback();
			}

			public void finished() {
				calls.add(Thread.currentThread());
				kitchen.finished();
			}
		});
		h.tap(410, 320);
		// Runs frames, napping each one so other threads advance, until music volume is above 0
		// and a buffer has been played.
		h.until(() -> h.main.MUSIC_VOLUME > 0 && played != null || Care.nap(), 500);
		assertEquals(44100 * 2, played.length);
		// Every sample is 7 even though reads alternate 7 and 9, so the played buffer is not the
		// raw recording.
		for (short s : played) assertEquals(7, s);
		// Three callbacks (start recording, start playback, finished) all arrive on the test
		// thread, which is the one running the frames.
		assertEquals(Collections.nCopies(3, Thread.currentThread()), calls);
	}

	/** Without a microphone the recording fails quietly and asks the platform for it. */
	@Test
	public void withoutAMicItAsksThePlatform() {
		GameHarness h = new GameHarness().startInMainRoom();
		Gdx.audio = new MockAudio() {
			@Override
			public AudioRecorder newAudioRecorder(int rate, boolean mono) {
				// The exception stands for a machine with no capture input.
				throw new GdxRuntimeException("no capture line");
			}
		};
		h.tap(410, 320);
		h.seconds(0.5f);
		assertTrue(h.logged("microphone permission requested"));
		assertEquals(0.4f, h.main.MUSIC_VOLUME, 0);
	}
}
