/*
 * Drives the whole game in a test without a window. It builds Main and replaces libGDX's globals
 * with test doubles for graphics, GL, input, audio, files, network and preferences. Frames then
 * run only when a test asks for them. Tests load the game with start or startInMainRoom, act
 * through the touch and key methods in virtual units, and let time pass with until, seconds or
 * loaded. Logs and opened URIs are kept in lists for assertions, and get and set reach
 * package-private game state by reflection.
 */
package com.fenlavex;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import com.badlogic.gdx.Files.FileType;
import com.badlogic.gdx.Application.ApplicationType;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;
import com.badlogic.gdx.backends.headless.HeadlessFiles;
import com.badlogic.gdx.backends.headless.HeadlessNet;
import com.badlogic.gdx.backends.headless.HeadlessPreferences;
import com.badlogic.gdx.backends.headless.mock.audio.MockAudio;
import com.badlogic.gdx.backends.headless.mock.audio.MockMusic;
import com.badlogic.gdx.backends.headless.mock.graphics.MockGraphics;
import com.badlogic.gdx.backends.headless.mock.input.MockInput;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.utils.IntSet;
import com.fenlavex.bear.Main;
import com.fenlavex.desktop.DesktopLauncher;

/**
 * Runs Main as the desktop launcher builds it, on libGDX's headless backend, one fixed 1/60 s
 * frame at a time. Touches are given in virtual units (480x800 portrait, 800x480 landscape).
 * Preferences and external/local files live in a fresh temp folder, so each harness starts clean.
 */
public class GameHarness {
	public static final float FRAME = 1 / 60f;
	public final Main main = DesktopLauncher.createMain();
	public final TestGraphics graphics = new TestGraphics();
	public final TestInput input = new TestInput();
	public final List<String> logs = new ArrayList<>(), openedURIs = new ArrayList<>();
	public final HeadlessApplication app;
	final File dir;
	/**
	 * There is one Preferences object per name, so a value written by the game or a test is seen
	 * by every later read of that name, even before a flush.
	 */
	final Map<String, Preferences> prefs = new HashMap<>();

	public GameHarness() {
		try {
			dir = Files.createTempDirectory("bear").toFile();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		HeadlessApplicationConfiguration cfg = new HeadlessApplicationConfiguration();
		// The headless backend would run create and render on its own loop thread; the empty
		// mainLoop leaves that thread idle, so only create() and frame() here drive the game.
		app = new HeadlessApplication(main, cfg) {
			@Override
			protected void mainLoop() {
			}

			@Override
			public Preferences getPreferences(String name) {
				// Each name is kept as a file under prefs in the temp folder when flushed.
				return prefs.computeIfAbsent(name, n -> new HeadlessPreferences(Gdx.files.absolute(dir + "/prefs/" + n)));
			}

			@Override
			public ApplicationType getType() {
				return ApplicationType.Desktop;
			}

			@Override
			public void log(String tag, String message) {
				logs.add(tag + ": " + message);
			}
		};
		// The headless application sets its own Gdx globals when it is built, so these
		// replacements must come after it.
		final HeadlessFiles files = new HeadlessFiles();
		Gdx.files = new com.badlogic.gdx.Files() {
			public FileHandle getFileHandle(String path, FileType type) {
				// External and local paths resolve inside the temp folder, while internal and
				// classpath ones still reach the real assets, so the game loads its graphics but
				// saves only inside the folder.
				return type == FileType.External || type == FileType.Local ? absolute(dir + "/" + path) : files.getFileHandle(path, type);
			}
			public FileHandle classpath(String path) { return files.classpath(path); }
			public FileHandle internal(String path) { return files.internal(path); }
			public FileHandle external(String path) { return getFileHandle(path, FileType.External); }
			public FileHandle absolute(String path) { return files.absolute(path); }
			public FileHandle local(String path) { return getFileHandle(path, FileType.Local); }
			public String getExternalStoragePath() { return dir + "/"; }
			public boolean isExternalStorageAvailable() { return true; }
			public String getLocalStoragePath() { return dir + "/"; }
			public boolean isLocalStorageAvailable() { return true; }
		};
		Gdx.net = new HeadlessNet(cfg) {
			@Override
			public boolean openURI(String uri) {
				// No browser opens: the URI is recorded, and true is returned because add on a
				// list returns true.
				return openedURIs.add(uri);
			}
		};
		Gdx.audio = new MockAudio() {
			@Override
			public Music newMusic(FileHandle file) {
				// Every music track is a TestMusic, so tests can check whether it plays, loops and
				// at what volume.
				return new TestMusic();
			}
		};
		Gdx.graphics = graphics;
		Gdx.input = input;
		// Both GL globals point to the proxy; gl30 is null, so code that checks for GL 3.0 finds
		// none.
		Gdx.gl = Gdx.gl20 = graphics.gl;
		Gdx.gl30 = null;
	}

	/** The "bear" preferences Main reads; set keys here before create() to seed a saved game. */
	public Preferences prefs() {
		return Gdx.app.getPreferences("bear");
	}

	/** Main.create() and the first resize, as the desktop backend does. */
	public GameHarness create() {
		main.create();
		// This matches the desktop backend, which resizes right after create, so the first render
		// already has the 480x800 size.
		main.resize(graphics.width, graphics.height);
		return this;
	}

	/** create(), then frames until loading is done and the game screen shows. */
	public GameHarness start() {
		create();
		loaded(() -> main.initializationDone);
		return this;
	}

	/** start() with the introduction already completed: the game opens in the main room. */
	public GameHarness startInMainRoom() {
		// The flag is written and flushed before start, so create already reads the introduction
		// as done.
		prefs().putBoolean("introductionCompleted", true);
		prefs().flush();
		return start();
	}

	/** Opens the menu with its toggle, then taps button i (0 games, 1 rooms, 2 shop, 3 closet, 4 settings, 5 coin store). */
	public void menuButton(int i) {
		// Each tap is followed by 0.6 s (36 frames); button i is at y = 587 - 80 i, so the shop, i
		// = 2, is tapped at y = 427.
		tap(440, 667);
		seconds(0.6f);
		tap(440, 587 - 80 * i);
		seconds(0.6f);
	}

	/**
	 * Opens slot s of the games window (window 0) or the rooms window (window 1) from the main room
	 * and runs frames until it is loaded and its transition is over. The list is scrolled so the
	 * slot's row shows (the scroll itself is tested with the menu). A window still open
	 * from the last visit is closed first.
	 */
	public void openApp(int window, int slot) {
		// Closing waits at most 300 frames for the window tween to reach 0.
		if (main.g.menu.appWindowOpen) {
			tap(440, 667);
			until(() -> main.g.menu.appWindowTween.getValue() == 0, 300);
		}
		menuButton(window);
		until(() -> main.g.menu.appWindowTween.getValue() == 1, 300);
		// Slots come in rows of three, rounded up: 48 slots give 16 rows and 18 give 6.
		int rows = ((window == 0 ? 48 : 18) + 2) / 3;
		// The scroll is clamped to the list: slot 20 of window 0 is in row 6, so listPos = 130 * 6
		// - 260 = 520, under the limit 16 * 130 - 480 = 1600, and the tap lands at (370, 545 - 780
		// + 520 = 285).
		float listPos = Math.min(Math.max(0, 130 * (slot / 3) - 260), rows * 130 - 480);
		set(main.g.menu, "listPos", listPos);
		tap(110 + 130 * (slot % 3), 545 - 130 * (slot / 3) + listPos);
		appShown();
	}

	/** Waits until the app picked is loaded and its transition is over. */
	public void appShown() {
		loaded(() -> main.g.app != null && !main.g.app.loadingAssets && !main.g.appTransition.active());
	}

	/** Assets load on a thread, so loading is waited for by time (at most 60 s), not by a count of frames. */
	public void loaded(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) frame();
		if (!condition.getAsBoolean()) throw new AssertionError("not loaded within 60 s");
	}

	public void frame() {
		// Runnables posted with Gdx.app.postRunnable run before the render, as in the backend's
		// own loop.
		app.executeRunnables();
		// A size change from setWindowedMode reaches the game once, before the next render.
		if (graphics.resized) {
			graphics.resized = false;
			main.resize(graphics.width, graphics.height);
		}
		graphics.incrementFrameId();
		main.render();
		// The just-touched and just-pressed flags are cleared after the render, so each holds for
		// exactly one frame.
		input.justTouched = false;
		input.justKeys.clear();
	}

	public void frames(int n) {
		for (int i = 0; i < n; i++) frame();
	}

	/** Runs frames until the condition holds; fails after maxFrames. Returns the frames run. */
	public int until(BooleanSupplier condition, int maxFrames) {
		for (int i = 0; i < maxFrames; i++) {
			// The condition is checked before each frame, so one that is already true returns 0
			// without running a frame.
			if (condition.getAsBoolean()) return i;
			frame();
		}
		if (condition.getAsBoolean()) return maxFrames;
		throw new AssertionError("condition not met within " + maxFrames + " frames");
	}

	public void seconds(float s) {
		// Seconds are rounded to whole frames: 0.6 s is 36 frames and 1.6 s is 96.
		frames(Math.round(s / FRAME));
	}

	boolean portrait() {
		return graphics.width < graphics.height;
	}

	void moveTo(float x, float y) {
		// Virtual units become screen pixels with y flipped, since input counts y from the top: in
		// a 480x800 portrait window, y = 100 becomes pixel row 700.
		input.x = Math.round(x * graphics.width / (portrait() ? 480f : 800f));
		input.y = Math.round(graphics.height - y * graphics.height / (portrait() ? 800f : 480f));
	}

	InputProcessor processor() {
		return input.processor;
	}

	public void touchDown(float x, float y) {
		moveTo(x, y);
		input.touched = input.justTouched = true;
		// The processor is also called directly, so both polled and event-driven input see the
		// touch.
		if (processor() != null) processor().touchDown(input.x, input.y, 0, Input.Buttons.LEFT);
	}

	public void touchDragged(float x, float y) {
		moveTo(x, y);
		if (processor() != null) processor().touchDragged(input.x, input.y, 0);
	}

	public void touchUp() {
		input.touched = false;
		if (processor() != null) processor().touchUp(input.x, input.y, 0, Input.Buttons.LEFT);
	}

	/** Touch down for one frame, then up for one frame. */
	public void tap(float x, float y) {
		touchDown(x, y);
		frame();
		touchUp();
		frame();
	}

	public void drag(float x1, float y1, float x2, float y2, int steps) {
		touchDown(x1, y1);
		frame();
		for (int i = 1; i <= steps; i++) {
			// The touch moves in equal steps, one frame each; with 10 steps from y 86 to 266 it
			// moves 18 units a frame.
			touchDragged(x1 + (x2 - x1) * i / steps, y1 + (y2 - y1) * i / steps);
			frame();
		}
		touchUp();
		frame();
	}

	/** Key down for one frame, then up for one frame. */
	public void key(int keycode) {
		// The key is held during the first frame and released before the second; that first frame
		// empties justKeys.
		input.keys.add(keycode);
		input.justKeys.add(keycode);
		if (processor() != null) processor().keyDown(keycode);
		frame();
		input.keys.remove(keycode);
		if (processor() != null) processor().keyUp(keycode);
		frame();
	}

	/** Answers the open text prompt (Gdx.input.getTextInput); null cancels it. */
	public void answerText(String text) {
		Input.TextInputListener l = input.textListener;
		// The listener is cleared before it is called, so a new prompt opened by the answer stays
		// recorded.
		input.textListener = null;
		if (text == null) l.canceled();
		else l.input(text);
	}

	public boolean logged(String part) {
		for (String s : logs) if (s.contains(part)) return true;
		return false;
	}

	/** The next start on the same machine: a new, not yet created harness with a copy of this one's prefs and files (it does not pause). */
	public GameHarness restart() {
		GameHarness h = new GameHarness();
		// Files.walk lists each folder before its contents, so copying in walk order creates every
		// folder before its files; the root is skipped because the new harness made its own.
		try (java.util.stream.Stream<java.nio.file.Path> s = Files.walk(dir.toPath())) {
			for (java.nio.file.Path p : (Iterable<java.nio.file.Path>) s::iterator)
				if (!p.equals(dir.toPath())) Files.copy(p, h.dir.toPath().resolve(dir.toPath().relativize(p)));
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		}
		return h;
	}

	/** A field of a game object by name: rooms and games keep their state package-private. */
	public static Object get(Object o, String name) {
		try {
			return field(o, name).get(o);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	public static void set(Object o, String name, Object value) {
		try {
			field(o, name).set(o, value);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	static java.lang.reflect.Field field(Object o, String name) {
		// The search climbs the superclasses, so inherited fields are found too; a name found
		// nowhere fails the test.
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
			try {
				java.lang.reflect.Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		throw new AssertionError(name);
	}

	public static class TestGraphics extends MockGraphics {
		public int width = 480, height = 800;
		boolean resized;
		public final GL20 gl = mockGL();

		@Override public int getWidth() { return width; }
		@Override public int getHeight() { return height; }
		@Override public int getBackBufferWidth() { return width; }
		@Override public int getBackBufferHeight() { return height; }
		@Override public float getDeltaTime() { return FRAME; }
		@Override public int getFramesPerSecond() { return 60; }
		@Override public GL20 getGL20() { return gl; }

		@Override
		public boolean setWindowedMode(int w, int h) {
			// resized stays set until frame() applies it; a call with the current size changes
			// nothing.
			resized |= w != width || h != height;
			width = w;
			height = h;
			return true;
		}
	}

	/** A GL20 whose shaders compile and link and whose frame buffers are complete. */
	static GL20 mockGL() {
		int[] ids = {0};
		// Every GL call answers with a default value, except for the cases below.
		return (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class<?>[]{GL20.class}, (p, m, args) -> {
			String n = m.getName();
			Class<?> r = m.getReturnType();
			// Shader compile and program link queries report success and any other parameter
			// reports 0, so shaders build.
			if (n.equals("glGetShaderiv") || n.equals("glGetProgramiv")) {
				int pname = (Integer) args[1];
				((IntBuffer) args[2]).put(0, pname == GL20.GL_COMPILE_STATUS || pname == GL20.GL_LINK_STATUS ? 1 : 0);
			}
			if (n.equals("glCheckFramebufferStatus")) return GL20.GL_FRAMEBUFFER_COMPLETE;
			// glGen and glCreate calls hand out new ids 1, 2, 3 and so on, so no two objects share
			// a handle and none is 0.
			if (r == int.class) return n.startsWith("glGen") || n.startsWith("glCreate") ? ++ids[0] : 0;
			if (r == boolean.class) return false;
			if (r == float.class) return 0f;
			if (r == String.class) return "";
			return null;
		});
	}

	public static class TestInput extends MockInput {
		public InputProcessor processor;
		public boolean touched, justTouched;
		public int x, y;
		public final IntSet keys = new IntSet(), justKeys = new IntSet();
		public Input.TextInputListener textListener;

		@Override public void setInputProcessor(InputProcessor p) { processor = p; }
		@Override public InputProcessor getInputProcessor() { return processor; }
		@Override public boolean isTouched() { return touched; }
		/**
		 * Only pointer 0 exists, so there is one finger at a time.
		 */
		@Override public boolean isTouched(int pointer) { return pointer == 0 && touched; }
		@Override public boolean justTouched() { return justTouched; }
		@Override public int getX() { return x; }
		@Override public int getX(int pointer) { return pointer == 0 ? x : 0; }
		@Override public int getY() { return y; }
		@Override public int getY(int pointer) { return pointer == 0 ? y : 0; }
		@Override public boolean isButtonPressed(int button) { return button == Input.Buttons.LEFT && touched; }
		/**
		 * ANY_KEY matches while any key is held.
		 */
		@Override public boolean isKeyPressed(int key) { return key == Input.Keys.ANY_KEY ? keys.size > 0 : keys.contains(key); }
		@Override public boolean isKeyJustPressed(int key) { return key == Input.Keys.ANY_KEY ? justKeys.size > 0 : justKeys.contains(key); }

		@Override
		public void getTextInput(TextInputListener listener, String title, String text, String hint) {
			// The prompt is only recorded here; answerText replies to it.
			textListener = listener;
		}
	}

	/** A Music that remembers whether it plays and its volume. */
	public static class TestMusic extends MockMusic {
		public boolean playing, looping;
		public float volume = 1;
		public OnCompletionListener listener;

		/**
		 * play, pause and stop only flip the playing flag, and nothing is heard.
		 */
		@Override public void play() { playing = true; }
		@Override public void pause() { playing = false; }
		@Override public void stop() { playing = false; }
		@Override public boolean isPlaying() { return playing; }
		@Override public void setLooping(boolean l) { looping = l; }
		@Override public boolean isLooping() { return looping; }
		@Override public void setVolume(float v) { volume = v; }
		@Override public float getVolume() { return volume; }
		@Override public void setOnCompletionListener(OnCompletionListener l) { listener = l; }
	}
}
