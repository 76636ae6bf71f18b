/*
 * Builds a round image button and floats it over an activity's content view. Builder collects the
 * icon, colour, gravity, diameter and margins in dp. create converts the sizes to pixels with the
 * display density, paints an oval background and passes the resulting layout params to the private
 * constructor. Creating the button does not attach it: the first showFloatingActionButton adds it
 * to the content frame. Later hide and show calls only change its visibility. After
 * removeFromView, isHidden reports true, and the next show attaches the button again.
 */
package com.bradero.ghsdk;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

/**
 * A round button over the activity's content. It is hidden until shown, and once removed.
 */
public class FloatingActionButton extends ImageButton {
    private final Activity _activity;
    /**
     * These are pixel layout params computed once by the builder. They are reused each time the
     * button is attached to the content frame.
     */
    private final FrameLayout.LayoutParams _layoutParams;

    private FloatingActionButton(Activity activity, FrameLayout.LayoutParams layoutParams) {
        super(activity);
        _activity = activity;
        _layoutParams = layoutParams;
    }

    /**
     * Puts the button on top of the activity's content, if it is not there yet, and shows it.
     */
    public void showFloatingActionButton() {
        // The button is attached only while it has no parent. ViewGroup.addView throws for a child
        // that already has one, so a second show must not add it again.
        if (getParent() == null) {
            ViewGroup content = _activity.findViewById(android.R.id.content);
            content.addView(this, _layoutParams);
        }

        // bringToFront keeps the button above any views added to the content frame after it.
        bringToFront();
        setVisibility(View.VISIBLE);
    }

    public void hideFloatingActionButton() {
        setVisibility(View.GONE);
    }

    public boolean isHidden() {
        // A detached button counts as hidden even though its own visibility is still VISIBLE. Both
        // GONE and INVISIBLE count as hidden too.
        return getParent() == null || getVisibility() != View.VISIBLE;
    }

    public void removeFromView() {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    public static class Builder {
        private final Activity _activity;
        private Drawable _drawable = null;
        /**
         * The default colour is opaque black. The value is an ARGB int set on the oval's paint.
         */
        private int _buttonColor = 0xFF000000;
        private int _gravity = 0;
        private int _sizeDp = 56;
        private int _left = 0, _top = 0, _right = 0, _bottom = 0;

        public Builder(Activity activity) {
            _activity = activity;
        }

        public Builder withDrawable(Drawable drawable) {
            _drawable = drawable;
            return this;
        }

        public Builder withButtonColor(int color) {
            _buttonColor = color;
            return this;
        }

        public Builder withGravity(int gravity) {
            _gravity = gravity;
            return this;
        }

        /**
         * The diameter in dp.
         */
        public Builder withButtonSize(int sizeDp) {
            _sizeDp = sizeDp;
            return this;
        }

        /**
         * The margins in dp.
         */
        public Builder withMargins(int left, int top, int right, int bottom) {
            _left = left;
            _top = top;
            _right = right;
            _bottom = bottom;
            return this;
        }

        public FloatingActionButton create() {
            float density = _activity.getResources().getDisplayMetrics().density;
            // Example: 56 dp at density 2.75 gives round(154.0) = 154 px, and at density 1.5 it
            // gives 84 px. The button is square, so the oval is a circle.
            int size = Math.round(_sizeDp * density);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size, _gravity);
            // Each margin is rounded on its own. For example, 10 dp at density 1.5 gives 15 px.
            params.setMargins(Math.round(_left * density), Math.round(_top * density),
                Math.round(_right * density), Math.round(_bottom * density));

            FloatingActionButton button = new FloatingActionButton(_activity, params);
            ShapeDrawable background = new ShapeDrawable(new OvalShape());
            background.getPaint().setColor(_buttonColor);
            button.setBackground(background);
            button.setImageDrawable(_drawable);
            // FIT_CENTER scales the icon to fit inside the square button and keeps its aspect
            // ratio.
            button.setScaleType(ScaleType.FIT_CENTER);
            return button;
        }
    }
}
