package com.fenlavex.desktop;

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.fenlavex.bear.Main;
import com.fenlavex.services.OfflinePvP;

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
		new Lwjgl3Application(createMain(), config);
	}
}
