/*
 * Wraps an OrthographicCamera so it follows a target smoothly and keeps the view inside world
 * bounds. setTarget records where the camera should go. On each update, when lerp is enabled, the
 * position moves a fixed fraction (lerpSpd) of the remaining distance, limits clamps it so the
 * visible area stays within any ranges that were set, and then the camera matrices are refreshed.
 * setValues jumps to a position at once and syncs the lerp state so the camera does not drift
 * back.
 */
package com.fenlavex.handlers;

import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;

public class CamHandler {

	private OrthographicCamera cam;
	private float minX, minY, maxX, maxY, camOffsetX, camOffsetY, lerpSpd = DEFAULT_LERP;
	private boolean limitHorizontal;
	private boolean limitVertical;
	Vector2 lerp = new Vector2(), lerpZoom = new Vector2(), lerpTarget = new Vector2(), lerpZoomTarget = new Vector2();
	static final float DEFAULT_LERP = 0.085f;
	boolean lerpEnabled;

	public CamHandler(OrthographicCamera cam, boolean lerpEnabled) {
		this.cam = cam;
		this.lerpEnabled = lerpEnabled;
	}

	public void setLerpSpeed(float spd) {
		lerpSpd = spd;
	}

	public void setValues(float x, float y, float zoom) {
		cam.position.x = x;
		cam.position.y = y;
		lerp.x = lerpTarget.x = x;
		lerp.y = lerpTarget.y = y;
		lerpZoom.x = lerpZoomTarget.x = cam.zoom;
	}

	public void setVerticalLimit(float minY, float maxY) {
		limitVertical = true;
		this.minY = minY;
		this.maxY = maxY;
	}

	public void setHorizontalLimit(float minX, float maxX) {
		limitHorizontal = true;
		this.minX = minX;
		this.maxX = maxX;
	}

	public void setScreenLimits(float minX, float maxX, float minY, float maxY) {
		setVerticalLimit(minY, maxY);
		setHorizontalLimit(minX, maxX);
	}

	public void setTarget(float x, float y) {
		setTarget(x, y, 1);
	}

	public void setTarget(float x, float y, float zoom) {
		lerpTarget.x = x;
		lerpTarget.y = y;
		lerpZoomTarget.x = zoom;
	}

	public OrthographicCamera getCam() {
		return cam;
	}
	
	public float getX() {
		return cam.position.x;
	}

	public float getY() {
		return cam.position.y;
	}

	public void update() {

		if (lerpEnabled) {
			
			// The step is per call, not per second: at the default 0.085, moving x from 0 toward
			// 100 gives 8.5, then about 16.3.
			lerp.lerp(lerpTarget, lerpSpd);
			lerpZoom.lerp(lerpZoomTarget, lerpSpd);
			cam.position.x = lerp.x;
			cam.position.y = lerp.y;
		}

		limits();

		cam.update();
	}

	void limits() {

		// Half extents scale with zoom. For example, a viewport 480 wide at zoom 1 with limits
		// 0..1000 keeps x within 240..760.
		float camHalfWidth = cam.viewportWidth / 2.0f * cam.zoom;
		float camHalfHeight = cam.viewportHeight / 2.0f * cam.zoom;
		
		if (limitHorizontal) {
			cam.position.x = MathUtils.clamp(cam.position.x,
					minX + camHalfWidth,
					maxX - camHalfWidth);
		}
		
		if (limitVertical) {
			cam.position.y = MathUtils.clamp(cam.position.y,
					minY + camHalfHeight,
					maxY - camHalfHeight);
		}
	}
}
