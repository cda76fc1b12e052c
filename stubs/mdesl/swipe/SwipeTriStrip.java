// Small replacement for the mdesl swipe library (only what SliceFruit uses), written for this project.
package mdesl.swipe;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.glutils.ImmediateModeRenderer20;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.FloatArray;

/**
 * Turns a swipe path (window pixels, y up, oldest first) into a triangle strip that is a point at
 * the oldest end and thickness wide at the newest, drawn with the texture bound on unit 0. The
 * texture's u runs across the strip, v from tail (0) to head (1).
 */
public class SwipeTriStrip {

	public float thickness = 20;
	public Color color = new Color(Color.WHITE);

	static final int MAX_VERTICES = 512;
	final FloatArray vertices = new FloatArray(); // x, y, u, v per vertex
	final Vector2 dir = new Vector2();
	final Matrix4 projection = new Matrix4();
	ImmediateModeRenderer20 renderer;

	public void update(Array<Vector2> input) {
		vertices.clear();
		int n = Math.min(input.size, MAX_VERTICES / 2);
		if (n < 2) return;
		int first = input.size - n;
		for (int i = 0; i < n; i++) {
			Vector2 prev = input.get(first + Math.max(0, i - 1));
			Vector2 next = input.get(first + Math.min(n - 1, i + 1));
			dir.set(next).sub(prev).nor();
			float t = i / (float) (n - 1);
			float half = thickness / 2 * t;
			Vector2 p = input.get(first + i);
			// Left and right edges, perpendicular to the local direction.
			vertices.add(p.x - dir.y * half, p.y + dir.x * half, 0, t);
			vertices.add(p.x + dir.y * half, p.y - dir.x * half, 1, t);
		}
	}

	/** Draws in the camera's view, which is taken to fill the window. */
	public void draw(OrthographicCamera cam) {
		if (vertices.size < 16) return;
		if (renderer == null) renderer = new ImmediateModeRenderer20(MAX_VERTICES, false, true, 1);
		projection.set(cam.combined).scale(cam.viewportWidth / Gdx.graphics.getWidth(),
				cam.viewportHeight / Gdx.graphics.getHeight(), 1);
		renderer.begin(projection, GL20.GL_TRIANGLE_STRIP);
		float c = color.toFloatBits();
		for (int i = 0; i < vertices.size; i += 4) {
			renderer.color(c);
			renderer.texCoord(vertices.get(i + 2), vertices.get(i + 3));
			renderer.vertex(vertices.get(i), vertices.get(i + 1), 0);
		}
		renderer.end();
	}
}
