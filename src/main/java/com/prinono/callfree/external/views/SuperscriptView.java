/*
 * A TextView drawn rotated and shifted by a fixed angle and offset. When built from XML attributes
 * it reads a mode and several pixel sizes, and one of four compute methods turns them into a
 * rotation, translation offsets and a width and height. An Animation applies the
 * translate-then-rotate matrix, and onMeasure reports the computed size. The animation is started
 * in the constructor and again on attach and when made visible. It is cleared on detach and before
 * every visibility change.
 */
package com.prinono.callfree.external.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.TextView;

import com.prinono.callfree.Styleables;

public class SuperscriptView extends TextView {
    /**
     * Computed size in pixels. Unless both are at least 1, onMeasure falls back to normal
     * measuring and the animation applies no matrix.
     */
    private int height;
    private int width;
    private float rotation;
    private float offsetX;
    private float offsetY;
    private int mode;
    /**
     * interpolatedTime is ignored, so every frame sets the same matrix, and the fill flags keep it
     * applied after the animation ends.
     */
    private Animation animation = new Animation() {
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation transformation) {
            if (height >= 1 && width >= 1) {
                final Matrix m = transformation.getMatrix();
                m.setTranslate(offsetX, offsetY);
                m.postRotate(rotation, offsetX, offsetY);
            }
        }
    };

    /**
     * Reads no attributes, so width and height stay 0 and the view measures and draws like a plain
     * TextView.
     */
    public SuperscriptView(Context context) {
        super(context);

    }

    /**
     * With first argument 30 and third 40, the hypotenuse and width are 50, sine 0.6 and rotation
     * about -36.87 degrees. With second and fourth both 10, height is round((40 - 10) * 0.6) = 18,
     * offsetX is -(0.8 * (30 - 10) * 0.6) = -9.6 and offsetY is 10 + 0.6 * 12 = 17.2.
     */
    private void computeRotatedDiagonal(int leftFoot, int rightHeight, int rightFoot, int leftHeight) {
        double hypotenuse = Math.sqrt(Math.pow(rightFoot, 2) + Math.pow(leftFoot, 2));
        double sine = leftFoot / hypotenuse;
        double leftOpposite = rightFoot - leftHeight;
        double footDelta = leftFoot - rightHeight;
        rotation = -(float) Math.toDegrees(Math.asin(sine));
        height = Math.round((float) (leftOpposite * sine));
        offsetX = (float) -(rightFoot / hypotenuse * (footDelta * sine));
        offsetY = (float) (rightHeight + (leftFoot / hypotenuse * (footDelta * sine)));
        width = Math.round((float) hypotenuse);
    }

    /**
     * For (30, 40): hypotenuse and width 50, sine 0.6, rotation about -36.87 degrees, height
     * round(0.6 * 40) = 24, offsetX -(0.8 * 18) = -14.4, offsetY 0.6 * 18 = 10.8.
     */
    private void computeRotatedSide(int originalHeight, int adjacent) {
        double hypotenuse = Math.sqrt(Math.pow(originalHeight, 2) + Math.pow(adjacent, 2));
        double sine = originalHeight / hypotenuse;
        rotation = -(float) Math.toDegrees(Math.asin(sine));
        height = Math.round((float) (sine * adjacent));
        offsetX = -(float) (adjacent / hypotenuse * (originalHeight * sine));
        offsetY = (float) (sine * (originalHeight * sine));
        width = Math.round((float) hypotenuse);
    }

    // The second parameter is not used by the calculation.
    private void computeInverseDiagonal(int nonRightFoot, int hypotenuse, int rightFoot, int nonRightHeight) {
        // For feet 30 and 40 and last argument 10: z 50, y 30, height 18, offsetY -14.4, offsetX
        // (50 - 40) + 10.8 = 20.8, and a positive rotation of about 36.87 degrees.
        double z = Math.sqrt(Math.pow(rightFoot, 2) + Math.pow(nonRightFoot, 2));
        double y = rightFoot - nonRightHeight;
        double sine = nonRightFoot / z;
        double newHeight = y * sine;
        double z1 = rightFoot / z;
        offsetY = -(float) (z1 * newHeight);
        offsetX = (float) ((z - rightFoot) + (newHeight * sine));
        rotation = (float) Math.toDegrees(Math.asin(sine));
        width = Math.round((float) z);
        height = Math.round((float) newHeight);
    }

    private void computeInverseSide(int originalWidth, int originalHeight) {
        double z = Math.sqrt(Math.pow(originalHeight, 2) + Math.pow(originalWidth, 2));
        double sine = originalWidth / z;
        rotation = (float) Math.toDegrees(Math.asin(sine));
        height = Math.round((float) (sine * originalHeight));
        double z1 = originalHeight / z;
        // Uses the already rounded height, so for (30, 40) the height is 24, offsetY is -(0.8 *
        // 24) = -19.2 and offsetX is (50 - 40) + 24 * 0.6 = 24.4.
        offsetY = -(float) (z1 * height);
        offsetX = (float) ((z - originalHeight) + (height * sine));
        width = Math.round((float) z);
    }

    private void readSuperscriptAttributes(Context context, AttributeSet atts) {
        // get values from resource
        TypedArray array = context.obtainStyledAttributes(atts, Styleables.SuperscriptView);
        // Mode defaults to 1. Indexes 5 and 6 are read for both modes, while mode 1 uses indexes 1
        // and 3 and mode 2 uses 2 and 4. Any other mode leaves all computed values at 0.
        mode = array.getInt(0, 1);
        int rightFoot = array.getDimensionPixelSize(6, 0);
        int rightHeight = array.getDimensionPixelSize(5, 0);
        if (mode == 1) {
            int leftFoot = array.getDimensionPixelSize(1, 0);
            int leftHeight = array.getDimensionPixelSize(3, 0);
            // The diagonal variant runs only when both heights are positive. If both feet are 0
            // the sine is NaN, Math.round gives 0, and the view measures normally.
            if (leftHeight > 0 && rightHeight > 0) {
                computeRotatedDiagonal(leftFoot, leftHeight, rightFoot, rightHeight);
            } else {
                computeRotatedSide(leftFoot, rightFoot);
            }
        } else if (mode == 2) {
            int leftFoot = array.getDimensionPixelSize(2, 0);
            int leftHeight = array.getDimensionPixelSize(4, 0);
            if (leftHeight > 0 && rightHeight > 0) {
                computeInverseDiagonal(leftFoot, leftHeight, rightFoot, rightHeight);
            } else {
                computeInverseSide(leftFoot, rightFoot);
            }
        }
        // recycle
        array.recycle();
        animation.setFillBefore(true);
        animation.setFillAfter(true);
        animation.setFillEnabled(true);
        // Started here because the transform must apply as soon as the view is built, before any
        // attach or visibility change.
        startAnimation(animation);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Detaching clears the animation, so it is restarted here, but only for a visible view.
        if (super.getVisibility() == VISIBLE) {
            startAnimation(animation);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        super.clearAnimation();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (height >= 1 && width >= 1) {
            // The given measure specs are ignored entirely while a computed size exists.
            setMeasuredDimension(width, height);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        // Cleared first so a hidden or gone view drops the transform; it is restarted only for
        // VISIBLE.
        clearAnimation();
        super.setVisibility(visibility);
        if (visibility == VISIBLE) {
            startAnimation(animation);
        }
    }

    public SuperscriptView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readSuperscriptAttributes(context, attrs);
    }

    public SuperscriptView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readSuperscriptAttributes(context, attrs);
    }
}
