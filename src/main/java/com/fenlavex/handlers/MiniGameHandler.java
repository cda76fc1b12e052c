/*
 * Shared overlay for a mini-game: an instructions card that fades in and out, an exit button, the
 * coin display and a Game Over caption. update(delta) stores delta and runs updateInstructions,
 * which fades alpha toward 1 while instructions is set and toward 0 after play is tapped; when
 * alpha reaches 0 it calls the listener's onPlay. draw(texture) layers the default UI, then the
 * card, then the transition and caption.
 */
package com.fenlavex.handlers;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Circle;
import com.badlogic.gdx.utils.Align;
import com.fenlavex.bear.Game;
import com.fenlavex.interfaces.MiniGameListener;
import com.fenlavex.utils.BaseClass;
import com.fenlavex.utils.Transition;

public class MiniGameHandler extends BaseClass {

	boolean gameOver, instructions;
	float delta, alpha;
	MiniGameListener listener;
	Transition transition;
	/**
	 * These positions are for portrait layout; the constructor moves the play and close circles
	 * when the layout is landscape.
	 */
	Circle playCirc = new Circle(312, 245, 60);
	Circle closeCirc = new Circle(168, 245, 60);
	Circle exitCirc = new Circle(443, 660, 34);

	MiniGameHandler(Game game, boolean portrait, MiniGameListener listener) {
		super(game);
		
		this.listener = listener;

		transition = new Transition(game);

		if (!portrait) {
			playCirc.setPosition(478, 65);
			closeCirc.setPosition(332, 65);
		}
	}

	void updateInstructions() {

		// At 2 per second, a full fade takes half a second.
		float instrAlphSpd = 2f;

		if (instructions && alpha < 1) {
			alpha += delta * instrAlphSpd;
			if (alpha > 1) {
                alpha = 1;
            }
		}
		if (!instructions && alpha > 0) {
			alpha -= delta * instrAlphSpd;
			// onPlay fires once per fade-out, because alpha then stays at 0 and this branch needs
			// alpha above 0.
			if (alpha <= 0) {
				alpha = 0;
				listener.onPlay();
			}
		}
		
		// Taps count only once the card is at least 95% opaque, so the buttons cannot be hit
		// mid-fade.
		if (justTouched && alpha >= 0.95f) {
			if (playCirc.contains(x, y)) {
				instructions = false;
			} else if (closeCirc.contains(x, y)) {
				listener.onLeave();
			}
		}
	}

	public void update(float delta) {
		this.delta = delta;
		updateInstructions();
	}

	private void drawGameOver() {

		transition.draw();

		if (gameOver) {

			b.begin();
			a.font.setColor(1, 1, 1, 1);
			a.font.getData().setScale(1f);
			a.font.draw(b, "Game\nOver", 0, 460, 480, Align.center, true);
			b.end();
		}
	}

	void draw(TextureRegion instructionsTexture) {
		drawDefaultUI();
		drawInstructions(instructionsTexture);
		drawGameOver();
	}
	
	void drawDefaultUI() {
		
		// The exit button fades in the opposite direction to the card, so it shows only while the
		// card is hidden.
		float al = 1 - alpha;
		
		b.setColor(1, 1, 1, al);
		m.drawTexture(a.button_exitR, exitCirc.x, exitCirc.y, false, false, 1, 0);
		b.setColor(1, 1, 1, 1);
		g.drawCoins(-2, 165);
	}

	void drawInstructions(TextureRegion texture) {
		if (alpha != 0) {
			b.setColor(1, 1, 1, alpha);
			// The card is centered on x 245 at y 200 and scaled by alpha about its center, so it
			// grows as it fades in.
			b.draw(texture,
					245 - a.w(texture) / 2f, 200,
					a.w(texture) / 2f,
					a.h(texture) / 2f,
					a.w(texture),
					a.h(texture),
					alpha, alpha, 0);
			b.setColor(1, 1, 1, 1);
		}
	}

	private void gameOver() {
		gameOver = true;
		transition.start(0);
	}
}
