/*
 * A finger-painting screen that stamps circles of the chosen brush radius into a canvas-sized
 * pixmap and uploads it to a texture for drawing. When a finger lifts after 5 to 400 sampled
 * points, the stroke is redrawn along a Catmull-Rom spline through those points to close gaps.
 * Buttons pick the brush and colour, fill or clear the canvas, open a nine-slot save/load prompt,
 * or write a PNG and share it. The pixmap persists in local files: an auto-save slot is written on
 * dispose and pause and read on load and resume. Slot-used flags, the brush and the colour go
 * through prefs.
 */
package com.fenlavex.rooms;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenEquations;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.CatmullRomSpline;
import com.badlogic.gdx.math.Circle;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.fenlavex.bear.Game;
import com.fenlavex.handlers.AppHandler;
import com.fenlavex.utils.Tools;
import com.fenlavex.utils.Tweenable;

public class Paint extends AppHandler {

	/**
	 * Indexed by brush (0 to 2), this gives the fillCircle radius in pixmap pixels, so brush 0 is
	 * the widest.
	 */
	static final int[] BRUSH_WIDTH ={15, 10, 5};
	/**
	 * RGB components on a 0–255 scale, divided by 255 wherever they are applied.
	 */
	static final float[] RED = {200, 55, 55}, ORANGE = {255, 153, 85},  BROWN = {114, 80, 57}, YELLOW = {255, 221, 85}, GREEN = {141, 211, 95}, TURQUOISE = {135, 222, 205},
			SKY = {95, 188, 211}, BLUE = {85, 153, 255}, PURPLE = {153, 85, 255}, PINK = {255, 128, 229},	ROUGE = {222, 135, 170}, BLACK = {0, 0, 0}, 
			N0 = {55, 200, 113}, N1 = {55, 55, 200}, N2 = {90, 44, 160}, N3 = {211, 141, 95}, N4 = {163, 171, 184}, WHITE = {255, 255, 255};
	/**
	 * Entries 0–11 belong to the right tab column (colorRect) and 12–17 to the left column
	 * (colorLeftRect). currentColor indexes this array.
	 */
	static final float[][] COLOR = {RED, ORANGE, BROWN, YELLOW, GREEN, TURQUOISE, SKY, BLUE, PURPLE, PINK, ROUGE, BLACK, N0, N1, N2, N3, N4, WHITE};

	/**
	 * A file name is filePrep + slot + fileAppend, e.g. slot 3 gives "bin/img/pixmap3.cim".
	 */
	static final String filePrep = "bin/img/pixmap", fileAppend = ".cim";
	/**
	 * AUTO_SAVE lies outside the prompt slots 0–8, so its file never collides with a user slot.
	 * SAVE and LOAD are promptType values.
	 */
	static final int AUTO_SAVE = 999, SAVE = 0, LOAD = 1;

	static final String sharePath = "meep/drawing.png";

	/**
	 * shareT is a countdown in seconds; when it is positive, share runs once it falls to zero or
	 * below.
	 */
	float delta, shareT;

	/**
	 * promptTween runs from 0 (prompt hidden) to 1 (fully shown). Painting stops once it passes
	 * 0.2, and taps go to the prompt whenever it is above 0.
	 */
	Tweenable promptTween;

	/**
	 * drawing stays true from the first canvas touch until release, while dataSet collects that
	 * stroke's points.
	 */
	boolean isTouched, justTouched, drawing;

	int brush, currentColor, x, y, promptType;

	Rectangle colorRect[], colorLeftRect[], toolsRect[], canvas; //rectangles

	boolean saveSlotUsed[];

	Rectangle saveRect[];

	Circle exitCirc, brush0Circ, brush1Circ, brush2Circ, resetCirc, fillCirc, closePromptCirc;
	Array<Vector2> dataSet;

	TextureAtlas atlas;
	TextureRegion backgroundR, saveR, loadR, outlineR, paintSaveLoadR, tabR, tabActiveR, bucketColorR, brushR[];
	Pixmap pixmap;
	Texture texture, thumbnailT[];

	float[] brushDeg;

	ShapeRenderer debug;

	public Paint(Game game) {
		super(game);
		this.promptTween = new Tweenable();
		brushR = new TextureRegion[3];
		thumbnailT = new Texture[9];
		saveSlotUsed = new boolean[9];
		brushDeg = new float[3];
		// Hit areas are in 480x800 screen coordinates with y pointing up.
		exitCirc = new Circle(432, 657, 40);
		brush0Circ = new Circle(64, 45, 35);
		brush1Circ = new Circle(64+ 94, 45, 35);
		brush2Circ = new Circle(180+ 64, 45, 35);

		// The canvas is 370x570 at (55, 80), matching where draw places the texture.
		canvas = new Rectangle(55, 80, 370, 570);

		fillCirc = new Circle(287+ 54, 46, 35);
		resetCirc = new Circle(368+ 54, 46, 35);
		closePromptCirc = new Circle(343+ 55, 564, 40);
		saveRect = new Rectangle[9];
		toolsRect = new Rectangle[3];
		colorRect = new Rectangle[12];
		colorLeftRect = new Rectangle[6];
		for (int i = 0; i < colorRect.length; i++){
			colorRect[i] = new Rectangle(433, 560-i*43, 48, 42);
		}
		for (int i = 0; i < colorLeftRect.length; i++){
			colorLeftRect[i] = new Rectangle(0, 302 - i*43, 48, 42);
		}
		for (int i = 0; i < toolsRect.length; i++){
			toolsRect[i] = new Rectangle(0, 564 - i*79, 50, 77);
		}
		// Builds a 3x3 grid where slot k = i*3 + j, with row i counted from the top. For example,
		// k = 4 is at (196, 262).
		for (int i = 0, k=0; i < 3; i++){
			for (int j = 0; j < 3; j++){
				saveRect[k++] = new Rectangle(96 + j*100, 400 - i*138, 87, 133);
			}
		}
		dataSet = new Array<Vector2>();
		debug = new ShapeRenderer();
		// Brush, colour and slot flags are restored at construction, before load sets the pixmap
		// colour from currentColor.
		loadData();
	}

	@Override
	public void update(float delta) {
		this.delta = delta;
		isTouched = g.m.isTouched;
		justTouched = g.m.justTouched;
		x = (int) g.m.x;
		y = (int) g.m.y;

		// A delayed share, armed by onStoragePermissionGranted.
		if (shareT > 0){
			shareT -= delta;
			if (shareT <= 0){
				share();
			}
		}	

		// Each frame of touch inside the canvas stamps one circle and re-uploads the whole pixmap
		// to the texture.
		if (isTouched && canvas.contains(x, y) && promptTween.getValue() < 0.2f){
			if (!drawing){
				drawing = true;
				// Points are cleared only at the start of a stroke, so dataSet holds exactly one
				// stroke.
				dataSet.clear();
			}
			dataSet.add(new Vector2(x, y));
			drawPixel(x, y);
			texture.draw(pixmap, 0, 0);
		}
		if (!isTouched && drawing){
			drawing = false;
			// smooth the finished stroke by sampling a spline through the touched points
			if (dataSet.size<= 400 && dataSet.size >= 5){
				// Three samples are taken per touch point; 10 points give 30 samples at t = 0,
				// 1/30, … 29/30. Strokes outside the 5–400 range keep only their raw stamps.
				Vector2 points[] = new Vector2[dataSet.size * 3];;
				CatmullRomSpline<Vector2> myCatmull = new CatmullRomSpline<Vector2>(dataSet.toArray(Vector2.class), false);
				for (int i = 0; i < points.length; i++){
					points[i] = new Vector2();
					myCatmull.valueAt(points[i], (float)i/points.length);
					drawPixel(MathUtils.round(points[i].x), MathUtils.floor((int) points[i].y));
				}
				texture.draw(pixmap, 0, 0);
			}
		}
		// The selected brush's angle grows at 150°/s and wraps at 180; other brushes fall back at
		// 300°/s to 0. draw rotates by sin(angle)*20, so the selected brush swings from 0 to 20°
		// and back.
		for (int i = 0; i < 3; i++){
			if (brush == i){
				brushDeg[i] += 150*delta;
				if (brushDeg[i] > 180){
					brushDeg[i] -= 180;
				}
			}else{
				if (brushDeg[i] > 0){
					brushDeg[i] -= 300*delta;
					if (brushDeg[i] < 0){
						brushDeg[i] = 0;
					}
				}
			}
		}
		// Acts only while g.backInputT is negative, then sets it to 0.5. With the prompt open,
		// back closes the prompt instead of leaving.
		if (Gdx.input.isKeyPressed(Keys.BACK) && g.backInputT < 0){
			g.backInputT = 0.5f;
			if (promptTween.getValue() > 0){
				closePrompt();
			}else{
				leave();
			}
		}
		if (justTouched){
			// While the prompt shows at all, taps reach only its close circle and slots, and the
			// return keeps the buttons underneath from reacting.
			if (promptTween.getValue() > 0){
				if (closePromptCirc.contains(x, y)){
					closePrompt();
				}
				for (int i = 0; i < 9; i++){
					if (saveRect[i].contains(x, y)){
						// promptType decides whether the tapped slot is written from the pixmap or
						// read into it.
						if (promptType == SAVE){
							savePixmap(i);
							saveSlotUsed[i] = true;
							communicator.showToast("Saved drawing!", false);
						}else{
							Pixmap p = loadPixmap(i);
							if (p != null){
								pixmap.dispose();
								pixmap = p;
								// The loaded pixmap carries no brush colour, so the current one is
								// set again.
								pixmap.setColor(COLOR[currentColor][0]/255f, COLOR[currentColor][1]/255f, COLOR[currentColor][2]/255f, 1);
								texture.draw(pixmap, 0, 0);
							}
						}
						closePrompt();
						return;
					}
				}
				return;
			}
			if (exitCirc.contains(x, y)){
				leave();
			}else if (brush0Circ.contains(x, y)){
				brush = 0;
			}
			else if (brush1Circ.contains(x, y)){
				brush = 1;
			}
			else if (brush2Circ.contains(x, y)){
				brush = 2;
			}
			else if (fillCirc.contains(x, y)){
				g.playSound(a.paint_bucketS, 1);
				// Fills the canvas with the pixmap's current colour, which is the selected paint
				// colour.
				pixmap.fill();
				texture.draw(pixmap, 0, 0);
			}
			else if (resetCirc.contains(x, y)){
				g.playSound(a.paint_trashS, 1);
				// Clearing fills with white, then restores the selected paint colour for later
				// strokes.
				pixmap.setColor(com.badlogic.gdx.graphics.Color.WHITE);
				pixmap.fill();
				texture.draw(pixmap, 0, 0);
				pixmap.setColor(COLOR[currentColor][ 0]/255f, COLOR[currentColor][1]/255f, COLOR[currentColor][2]/255f, 1);
			}else if (toolsRect[0].contains(x, y)){
				openPrompt(SAVE);

			}
			else if (toolsRect[1].contains(x, y)){
				openPrompt(LOAD);

			}
			else if (toolsRect[2].contains(x, y)){
				share();
			}

			// A right-column tab i selects COLOR[i], and a left-column tab i selects COLOR[12 +
			// i].
			for (int i = 0; i < 12; i++){
				if (colorRect[i].contains(x, y)){
					currentColor = i;
					pixmap.setColor(COLOR[currentColor][0]/255f, COLOR[currentColor][1]/255f, COLOR[currentColor][2]/255f, 1);
					break;
				}
			}

			for (int i = 0; i < 6; i++){
				if (colorLeftRect[i].contains(x, y)){
					currentColor = 12 + i;
					pixmap.setColor(COLOR[currentColor][0]/255f, COLOR[currentColor][1]/255f, COLOR[currentColor][2]/255f, 1);
					return;
				}
			}
		}


	}
	// converts screen coordinates to canvas pixmap coordinates (pixmap y axis points down)
	private void drawPixel(int px, int py){
		// The canvas top is 80 + 570 = 650, so the offset is 150 and pixmap y = 650 - py. A touch
		// at (100, 600) lands at (45, 50).
		pixmap.fillCircle(px - (int)canvas.x, 800- py - (int)(800 - (canvas.y + canvas.height)), BRUSH_WIDTH[brush]);

	}
	private void closePrompt(){

		// Slides the prompt out over one second; thumbnails are disposed only on completion, so
		// they stay drawable during the slide.
		Tween.to(promptTween, 0, 1).target(0).setCallback(new TweenCallback() {
			@Override
			public void onEvent(int type, BaseTween<?> source) {
				disposePromptThumbnails();
			}
		}).ease(TweenEquations.easeInOutQuint).start(m.tweenManager);;
	}
	public void saveData(){
		prefs.putInteger("paintBrush", brush);
		prefs.putInteger("currentColor", currentColor);
		for (int i = 0; i < saveSlotUsed.length; i++){
			prefs.putBoolean("saveSlotUsed" + i, saveSlotUsed[i]);

		}
	}
	public void loadData(){
		// The counterpart of saveData, using the same keys.
		brush =		prefs.getInteger("paintBrush");
		currentColor =	prefs.getInteger("currentColor");
		for (int i = 0; i < saveSlotUsed.length; i++){
			saveSlotUsed[i] = prefs.getBoolean("saveSlotUsed" + i);
		}
	}
	private void openPrompt(int promptType){
		this.promptType = promptType;
		// Thumbnails are built before the tween starts, so they exist from the first frame the
		// prompt is drawn.
		loadPromptThumbnails();
		Tween.to(promptTween, 0, 1).target(1).ease(TweenEquations.easeOutBack).start(m.tweenManager);

	}
	private void loadPromptThumbnails(){
		// Only slots flagged as used whose file exists get a texture; draw shows the outline where
		// thumbnailT is null.
		for (int i = 0; i < thumbnailT.length; i++){
			if (saveSlotUsed[i]){ 
				Pixmap p = loadPixmap(i);
				if (p != null){
					thumbnailT[i] = new Texture(pixmap);
					thumbnailT[i].draw(p, 0, 0);
					p.dispose();
				}
			}
		}
	}
	private void disposePromptThumbnails(){
		for (int i = 0; i < thumbnailT.length; i++){
			if (thumbnailT[i] != null)
				thumbnailT[i].dispose();
		}
	}

	private void share(){
		try{
			// If writing the PNG to external storage throws, storage permission is requested.
			// After a grant, onStoragePermissionGranted retries share 0.5 s later.
			PixmapIO.writePNG(Gdx.files.external(sharePath), pixmap);
			communicator.share("Share your drawing!", "My Bear Drawing" ,"I made this beautiful drawing with Happy Bear - Virtual Pet Game! http://play.google.com/store/apps/details?id=com.fenlavex.bear", sharePath);
		}catch(GdxRuntimeException e){
			communicator.requestPermissionStorage();
		}
	}

	@Override
	public void load() {
		g.m.setOrientation(true);
		g.app = this;
		// Order matters: loadAutoSave creates the pixmap, so setting its colour has to come after
		// it.
		loadTextures();
		loadAutoSave();
		pixmap.setColor(COLOR[currentColor][0]/255f, COLOR[currentColor][1]/255f, COLOR[currentColor][2]/255f, 1);

	}
	/**
	 * Starts from a blank canvas-sized pixmap. If an auto-save exists, it replaces the pixmap; the
	 * blank one is disposed in that case.
	 */
	private void loadAutoSave(){
		// Starts from a blank canvas-sized pixmap and its texture, which the auto-save replaces
		// when one exists.
		pixmap = new Pixmap((int) canvas.width, (int) canvas.height, Pixmap.Format.RGBA8888);
		texture = new Texture(pixmap);

		Pixmap p = loadPixmap(AUTO_SAVE);
		if (p != null){
			pixmap.dispose();
			pixmap = p;
			texture.draw(pixmap, 0, 0);
		}
	}
	private void loadTextures(){
		atlas = new TextureAtlas(Gdx.files.internal("paint/items.atlas"));
		backgroundR = atlas.findRegion("background");
		loadR = atlas.findRegion("load");
		outlineR = atlas.findRegion("outline");
		paintSaveLoadR = atlas.findRegion("paintSaveLoad");
		saveR = atlas.findRegion("save");
		tabR = atlas.findRegion("tab");
		tabActiveR = atlas.findRegion("tabActive");
		bucketColorR = atlas.findRegion("bucketColor");
		Tools.loadArray(atlas, brushR, "brush");
	}
	private Pixmap loadPixmap(int save){
		FileHandle file = getFileHandle(filePrep + save + fileAppend);
		// Returns null when the slot has no file, and every caller checks for that.
		return (file.exists()) ? PixmapIO.readCIM(file) : null;
	}
	private void savePixmap(int save){
		FileHandle file = getFileHandle(filePrep + save + fileAppend);
		PixmapIO.writeCIM(file, pixmap);
	}

	private FileHandle getFileHandle(String path){
		return Gdx.files.local(path);
	}

	@Override
	public void dispose() {
		// Auto-saves before the pixmap is freed, so load can restore the drawing.
		savePixmap(AUTO_SAVE);
		texture.dispose();
		pixmap.dispose();
		atlas.dispose();
		disposePromptThumbnails();
	}

	@Override
	public void leave() {
		g.appTransition.start(Game.APP_TO_MAIN);

	}

	@Override
	public void draw() {
		b.begin();
		b.disableBlending();
		b.draw(backgroundR, 0, 0, 480, 800);
		b.enableBlending();
		b.draw(texture, 55, 80);

		b.setColor(COLOR[currentColor][0]/255f, COLOR[currentColor][1]/255f, COLOR[currentColor][2]/255f, 1);
		b.draw(bucketColorR, 318, 32);
		b.setColor(com.badlogic.gdx.graphics.Color.WHITE);
		float brushX[] = {45, 130, 218};
		for (int i = 0; i < brushR.length; i++){
			b.setColor(0, 0, 0, 0.2f);
			// A shadow copy, squashed to half height at 20% alpha and rotated like the brush above
			// it.
			b.draw(brushR[i], brushX[i], 12, a.w(brushR[i])/2f, a.h(brushR[i])/2f, a.w(brushR[i]), a.h(brushR[i]), 1, 0.5f, MathUtils.sinDeg(brushDeg[i]) * 20);
			b.setColor(Color.WHITE);
			b.draw(brushR[i], brushX[i], 32, a.w(brushR[i])/2f, a.h(brushR[i])/2f, a.w(brushR[i]), a.h(brushR[i]), 1, 1, MathUtils.sinDeg(brushDeg[i]) * 20);
		}
		b.draw(a.button_exitR, exitCirc.x -a.w(a.button_exitR)/2f, exitCirc.y -a.h(a.button_exitR)/2f);
		for (int i = 0; i < 12; i++){
			b.setColor(COLOR[i][0]/255f, COLOR[i][1]/255f, COLOR[i][2]/255f, 1);
			b.draw(i == currentColor ? tabActiveR : tabR, 440, 561 - i *43);
		}
		for (int i = 0; i < 6; i++){
			b.setColor(COLOR[i + 12][0]/255f, COLOR[i + 12][1]/255f, COLOR[i + 12][2]/255f, 1);
			TextureRegion txt = (i + 12 == currentColor) ? tabActiveR : tabR;
			// The negative width mirrors the tab for the left column.
			b.draw(txt, 40, 303 - i *43, -a.w(txt), a.h(txt));
		}
		b.setColor(1, 1, 1, 1);

		float tween = promptTween.getValue();
		if (tween > 0){
			b.setColor(1, 1, 1, 0.6f*tween);
			b.draw(a.blackR, 0, 0, 480, 800);
			b.setColor(Color.WHITE);


			// Prompt parts rise with the tween; at tween 1, slot row 0 sits at y = 600 - 200 =
			// 400, matching saveRect, so drawn slots line up with their hit areas only when fully
			// open.
			b.draw(paintSaveLoadR, 72, - a.h(paintSaveLoadR) + 600 * tween);
			TextureRegion txt = (promptType == SAVE) ? saveR : loadR;
			b.draw(txt, 240 - a.w(txt)/2f, 600 * tween - 47);
			for (int i = 0, k=0; i < 3; i++){
				for (int j = 0; j < 3; j++){
					
					if (thumbnailT[k] != null){
						b.draw(thumbnailT[k], 96 + j*100, 600 * tween +(-200 - i *138), 87, 133);
					}else {
						b.draw(outlineR, 96 + j*100, -200 - i *138 + 600 *tween);
					}
					k++;
				}
			}

		}
		b.end();
	}
	/**
	 * Outlines every rectangular hit area in translucent red over the screen.
	 */
	private void drawDebug() {
		Gdx.gl.glEnable(GL20.GL_BLEND);
		debug.getProjectionMatrix().setToOrtho2D(0, 0, 480, 800);
		debug.updateMatrices();
		debug.setColor(com.badlogic.gdx.graphics.Color.RED.r, com.badlogic.gdx.graphics.Color.RED.g, com.badlogic.gdx.graphics.Color.RED.b, 0.6f);
		debug.begin(ShapeRenderer.ShapeType.Filled);
		for (int i = 0; i < 12; i++){
			debug.rect(colorRect[i].x, colorRect[i].y, colorRect[i].width, colorRect[i].height);
		}
		for (int i = 0; i < 6; i++){
			debug.rect(colorLeftRect[i].x, colorLeftRect[i].y, colorLeftRect[i].width, colorLeftRect[i].height);
		}
		for (int i = 0; i < 3; i++){
			debug.rect(toolsRect[i].x, toolsRect[i].y, toolsRect[i].width, toolsRect[i].height);
		}
		for (int i = 0; i < 9; i++){
			debug.rect(saveRect[i].x, saveRect[i].y, saveRect[i].width, saveRect[i].height);
		}
		debug.end();
		Gdx.gl.glDisable(GL20.GL_BLEND);

	}
	public void onResume() {
		// Rebuilds state only if this room is the active app: the canvas from the auto-save, the
		// thumbnails if the prompt is open, and the brush colour.
		if (g.app == this){
			loadAutoSave();
			if (promptTween.getValue() > 0){
				loadPromptThumbnails();
			}
			pixmap.setColor(COLOR[currentColor][0]/255f, COLOR[currentColor][1]/255f, COLOR[currentColor][2]/255f, 1);
		}

	}

	public void onPause() {
		// Saves the canvas, then frees the pixmap, texture and thumbnails; onResume recreates
		// them.
		savePixmap(AUTO_SAVE);
		pixmap.dispose();
		texture.dispose();
		disposePromptThumbnails();
	}

	public void onStoragePermissionGranted() {
		shareT = 0.5f;
	}

}
