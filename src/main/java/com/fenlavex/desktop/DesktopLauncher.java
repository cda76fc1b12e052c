/*
 * Starts the desktop build. createMain wires Main to DesktopCommunicator and OfflinePvP, and main
 * opens a 480x800 window at 60 frames per second whose text input asks through a Swing dialog.
 */
package com.fenlavex.desktop;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.lwjgl3.DefaultLwjgl3Input;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Input;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Window;
import com.fenlavex.bear.Main;
import com.fenlavex.services.OfflinePvP;

import javax.swing.JOptionPane;

public class DesktopLauncher {

	public static Main createMain() {
		Main main = new Main(new DesktopCommunicator());
		main.setPvPCom(new OfflinePvP());
		return main;
	}

	public static void main(String[] args) {
		Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
		config.setTitle("Happy Bear");
		config.setWindowedMode(480, 800);
		config.setForegroundFPS(60);
		new Lwjgl3Application(createMain(), config) {
			// gdx 1.11's desktop text prompt cancels at once; this one asks in a dialog.
			@Override
			public Lwjgl3Input createInput(Lwjgl3Window window) {
				return new DefaultLwjgl3Input(window) {
					@Override
					public void getTextInput(final TextInputListener listener, final String title, final String text, String hint, OnscreenKeyboardType type) {
						// showInputDialog blocks until the user answers, so it runs on its own
						// thread and the render loop keeps going.
						new Thread(new Runnable() {

							@Override
							public void run() {
								final String s = JOptionPane.showInputDialog(null, title, text);
								// The answer is posted back to the render thread, where the
								// listener is called. A null answer means the dialog was cancelled
								// or closed.
								Gdx.app.postRunnable(new Runnable() {

									@Override
									public void run() {
										if (s == null)
											listener.canceled();
										else
											listener.input(s);
									}
								});
							}
						}).start();
					}
				};
			}
		};
	}
}
