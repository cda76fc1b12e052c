/*
 * Drives one on-screen movement arrow whose opacity shows its state: a press flashes it to 0.8, it
 * then settles at 0.4, and it is hidden when that move does not apply. Its position and texture
 * come from the Input circle and the region at its index.
 */
package com.fenlavex.rooms.outdoors;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Circle;
import com.badlogic.gdx.math.Vector2;
import com.fenlavex.bear.Game;
import com.fenlavex.utils.BaseClass;

public class Button extends BaseClass {
    /**
     * Index order must match the loc and tex arrays built in the constructor.
     */
    static final int LEFT = 0, RIGHT = 1, DOWN = 2, UP = 3;
    Outdoor outdoor;

    int index;
    Vector2 pos = new Vector2();
    TextureRegion texture;
    float tarAlpha;
    float alpha;
    boolean increment;
    boolean active;

    public Button(Game game, Outdoor outdoor, Input input, int i) {
        super(game);

        this.outdoor = outdoor;
        index = i;

        Circle loc[] = {input.leftCirc, input.rightCirc, input.downCirc, input.upCirc};
        pos.set(loc[index].x, loc[index].y);

        TextureRegion tex[] = {a.moveLeftR, a.moveRightR, a.moveDownR, a.moveUpR};
        texture = tex[index];
    }

    public void update(float delta) {
        this.delta = delta;
        updateAlpha();

        // increment stays true until alpha reaches the 0.8 flash, so the drop back to 0.4 waits
        // for the flash to finish. The hide rules below override both targets.
        if (!increment) tarAlpha = 0.4f;
        if (index == DOWN && (!outdoor.onLadder || outdoor.bounds.y <= Outdoor.GROUND))
            tarAlpha = 0;

        if (outdoor.onTeeter && (index == LEFT || index == RIGHT)) tarAlpha = 0;
        if (index == UP && outdoor.onLadder && outdoor.bounds.y >= Outdoor.LADDER_TOP) tarAlpha = 0;
    }

    private void updateAlpha() {
        if (alpha <= tarAlpha) {
            // Alpha moves 2 per second, so a full fade from 0 to 0.8 takes 0.4 s.
            alpha += 2.0f * delta;
            if (alpha >= tarAlpha) {
                alpha = tarAlpha;
                increment = false;
            }
        } else if (alpha > tarAlpha) {
            alpha -= 2.0f * delta;
            if (alpha <= tarAlpha) alpha = tarAlpha;
        }
    }

    void draw() {
        float tween = outdoor.moveTween.getValue() - Outdoor.TWEEN_DST;
        b.setColor(1, 1, 1, alpha);
        m.drawTexture(texture, pos.x, pos.y + tween);
        b.setColor(Color.WHITE);
    }

    public void onPressedButton() {
        tarAlpha = 0.8f;
        increment = true;
    }
}
