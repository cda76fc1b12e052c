/*
 * A minimal room that loads one atlas from its folder, then draws that atlas's background region
 * with an exit button. The room leaves for the main screen on an exit tap or the back key. As in
 * the other rooms, update does nothing but poll the asset manager until loading finishes.
 */
package com.fenlavex.rooms;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer.ShapeType;
import com.badlogic.gdx.math.Circle;
import com.fenlavex.bear.Game;
import com.fenlavex.handlers.AppHandler;
import com.fenlavex.utils.Tools;

public class TEMPLATE extends AppHandler
{
	static final boolean PORTRAIT = true;
	static final int WIDTH = 480;
	static final int HEIGHT = 800;

	protected static final String folder = "replace";
	AssetManager manager = new AssetManager();

	float x,y, delta;
	boolean isTouched, justTouched;

	TextureAtlas atlas;
	TextureRegion backgroundR;

	/**
	 * Centre at y 660 on the 800-high screen, the same spot as in the other rooms.
	 */
	Circle exitCirc = new Circle(432,HEIGHT-140,40);

	ShapeRenderer debug = new ShapeRenderer();

	public TEMPLATE(Game game)
	{
		super(game);
		// Orientation comes from the PORTRAIT constant.
		landscape = !PORTRAIT;
	}

	public void update(float delta)
	{
		//Base variables
		this.delta = delta;
		isTouched = m.isTouched;
		justTouched = m.justTouched;
		x = m.x;
		y = m.y;

		// backgroundR is null until loading completes, so input and drawing wait.
		if(loadingAssets)
		{
			updateAssets();
			return;
		}

		// backInputT blocks repeated back presses for half a second.
		if(Gdx.input.isKeyPressed(Keys.BACK) && g.backInputT < 0)
		{
			g.backInputT = .5f;
			leave();
		}

		//Touch input
		if(justTouched)
		{
			if(exitCirc.contains(x, y)) leave();
		}
	}

	//Implemented methods
	public void load()
	{
		g.m.setOrientation(true);
		g.app = this;
		loadAssets();
	}

	//Loading Assets located here
	//==================================================

	private void loadAssets()
	{
		loadingAssets = true;
		Tools.setupLoadingScreen(g.bear);
		manager.load(folder+"/items.atlas", TextureAtlas.class);
	}

	private void updateAssets()
	{
		loadingProgress = manager.getProgress();

		if(manager.update())
		{
			// Only the "background" region is taken from the loaded atlas.
			backgroundR = manager.get(folder+"/items.atlas", TextureAtlas.class).findRegion("background");
			loadingAssets = false;
		}
	}
	//==================================================

	public void dispose()
	{
		manager.clear();
	}

	public void leave()
	{
		g.appTransition.start(Game.APP_TO_MAIN);
	}

	public void draw()
	{
		b.begin();

		// The background is drawn opaque; blending is turned back on for the button.
		b.disableBlending();

		b.draw(backgroundR, 0, 0);

		b.enableBlending();
		// The button texture is centred on the circle, offset by half its width and height.
		b.draw(a.button_exitR, exitCirc.x-a.w(a.button_exitR)/2, exitCirc.y-a.h(a.button_exitR)/2);
			
		b.end();
	}

	private void drawDebug()
	{
		Gdx.gl.glEnable(GL20.GL_BLEND);
		// Maps the shape renderer to the 480x800 virtual screen so debug shapes use game
		// coordinates.
		debug.getProjectionMatrix().setToOrtho2D(0, 0, WIDTH, HEIGHT);
		debug.updateMatrices();

		debug.setColor(Color.RED.r, Color.RED.g, Color.RED.b, .6f);
		debug.begin(ShapeType.Filled);
		debug.end();
		Gdx.gl.glDisable(GL20.GL_BLEND);
	}
}
