/*
 * Wraps one spine skeleton and its animation state. update steps the state, applies it, sets the
 * root bone's scale and computes bone world transforms with the skeleton at 0,0. draw then shifts
 * the batch's transform matrix by x,y so the skeleton appears at its position. Animation calls act
 * on track 0 only, and spine events are forwarded to the listener by name.
 */
package com.fenlavex.utils;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Matrix4;
import com.esotericsoftware.spine.AnimationState;
import com.esotericsoftware.spine.AnimationState.TrackEntry;
import com.esotericsoftware.spine.AnimationStateData;
import com.esotericsoftware.spine.Bone;
import com.esotericsoftware.spine.Event;
import com.esotericsoftware.spine.Skeleton;
import com.esotericsoftware.spine.SkeletonData;
import com.esotericsoftware.spine.SkeletonRenderer;
import com.fenlavex.bear.Game;
import com.fenlavex.interfaces.SpineListener;

/**
 * A skeleton with its animation state on track 0. Bone world positions stay relative to the
 * skeleton position (as in spine 3.4): callers add getX()/getY() to them.
 */
public class SpineObject extends BaseClass {

	/**
	 * The root bone unless a caller assigns another; setRotation(float) turns this bone.
	 */
	public Bone rotationBone;
	Skeleton skel;
	AnimationState state;
	SpineListener listener;
	float size = 1;
	/**
	 * Reused on every draw, so no matrix is allocated per frame.
	 */
	Matrix4 transform = new Matrix4(), oldTransform = new Matrix4();

	public SpineObject(Game g, SkeletonData data) {
		this(g, data, 0, 0, null, 0, null);
	}

	public SpineObject(Game g, SkeletonData data, String animation) {
		this(g, data, 0, 0, animation, 0, null);
	}

	public SpineObject(Game g, SkeletonData data, String animation, float mix, String skin) {
		this(g, data, 0, 0, animation, mix, skin);
	}

	/** mix is the default crossfade time between animations; animation (if any) loops. */
	public SpineObject(Game g, SkeletonData data, float x, float y, String animation, float mix, String skin) {
		super(g);
		skel = new Skeleton(data);
		if (skin != null) skel.setSkin(skin);
		// Gives the bones valid world values before the first update, for callers that read them
		// at once.
		skel.updateWorldTransform();
		rotationBone = skel.getRootBone();
		AnimationStateData stateData = new AnimationStateData(data);
		stateData.setDefaultMix(mix);
		state = new AnimationState(stateData);
		state.addListener(new AnimationState.AnimationStateAdapter() {
			@Override
			public void event(TrackEntry entry, Event event) {
				// The listener is read when the event fires, so it may be set or changed after
				// construction.
				if (listener != null) listener.onEvent(event.getData().getName());
			}
		});
		setPosition(x, y);
		if (animation != null) setAnimation(animation, true);
	}

	public void setListener(SpineListener listener) {
		this.listener = listener;
	}

	/** Does nothing while that animation is already playing, so it can be called every frame. */
	public void setAnimation(String name, boolean loop) {
		// A finished non-looping run of the same animation no longer counts as active, so calling
		// again restarts it.
		if (isAnimationActive(name)) return;
		state.setAnimation(0, name, loop);
	}

	/** Queued after the current animation, or started now when nothing is playing. */
	public void addAnimation(String name, boolean loop) {
		// On an empty or finished track there is nothing to queue behind, so the animation starts
		// now.
		if (isComplete()) setAnimation(name, loop);
		else state.addAnimation(0, name, loop, 0);
	}

	public void clearAnimations() {
		state.clearTracks();
	}

	public boolean isAnimationActive(String name) {
		TrackEntry e = state.getCurrent(0);
		// A looping entry counts as active for as long as it is on the track; a non-looping one
		// counts until it completes.
		return e != null && e.getAnimation().getName().equals(name) && (e.getLoop() || !e.isComplete());
	}

	/** True when nothing plays: no animation, or a finished non-looping one (3.5 keeps it on the track). */
	public boolean isComplete() {
		TrackEntry e = state.getCurrent(0);
		// A queued follow-up (getNext) counts as still playing even after the current entry has
		// finished.
		return e == null || (!e.getLoop() && e.isComplete() && e.getNext() == null);
	}

	public boolean active() {
		return !isComplete();
	}

	public float getAnimationDuration(String name) {
		// findAnimation gives null for an unknown name, so the name must exist in the skeleton
		// data.
		return skel.getData().findAnimation(name).getDuration();
	}

	public void update(float delta) {
		state.update(delta);
		state.apply(skel);
		// Set after apply, so size wins over any root scale the animation keys.
		skel.getRootBone().setScale(size);
		// 3.5 adds the skeleton position to the bones; it is applied when drawing instead.
		skel.setPosition(0, 0);
		skel.updateWorldTransform();
		// Restored so the skeleton still reports x and y to code that reads it.
		skel.setPosition(x, y);
	}

	public void draw() {
		draw(b, g.renderer);
	}

	public void render(float delta) {
		update(delta);
		draw();
	}

	/** Updates, then draws through the polygon batch so mesh attachments render. */
	public void draw(SpriteBatch batch, PolygonSpriteBatch polyBatch, float delta) {
		update(delta);
		// The caller's batch must be between begin and end. It is ended while the polygon batch
		// draws and then begun again, so it is left as it was.
		batch.end();
		polyBatch.begin();
		draw(polyBatch, g.meshRenderer);
		polyBatch.end();
		batch.begin();
	}

	private void draw(Batch batch, SkeletonRenderer renderer) {
		// The batch matrix is saved and restored, so sprites drawn after the skeleton are not
		// shifted.
		oldTransform.set(batch.getTransformMatrix());
		batch.setTransformMatrix(transform.set(oldTransform).translate(x, y, 0));
		renderer.draw(batch, skel);
		batch.setTransformMatrix(oldTransform);
	}

	public void setPosition(float x, float y) {
		this.x = x;
		this.y = y;
		skel.setPosition(x, y);
	}

	public void setX(float x) {
		setPosition(x, y);
	}

	public void setY(float y) {
		setPosition(x, y);
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	/** Scale of the root bone, applied on the next update. */
	public void setSize(float size) {
		this.size = size;
	}

	public float getSize() {
		return size;
	}

	public void setFlipX(boolean flip) {
		skel.setFlipX(flip);
	}

	public void setRotation(float rotation) {
		// An animation that keys this bone overwrites the value on its next update.
		rotationBone.setRotation(rotation);
	}

	public void setRotation(float rotation, String bone) {
		// findBone gives null for an unknown name, so the bone must exist.
		skel.findBone(bone).setRotation(rotation);
	}

	public float getRotation(String bone) {
		return skel.findBone(bone).getRotation();
	}

	public void setSkin(String skin) {
		skel.setSkin(skin);
	}

	public void setSlotColor(String slot, Color color) {
		// Copies color into the slot's own colour; later changes to the argument do not carry
		// over.
		skel.findSlot(slot).getColor().set(color);
	}

	/**
	 * Returns the live skeleton itself; changes to it show on the next update and draw.
	 */
	public Skeleton getSkel() {
		return skel;
	}
}
