/*
 * Makes property-style transforms of a View on old platforms by attaching a zero-length,
 * fill-after Animation that applies its matrix and alpha on every draw. attach() keeps one
 * instance per view in a weak map and makes a new one when the view's current animation is a
 * different object. When translation changes, the bounds before and after the change are mapped
 * through the same matrix, and the parent invalidates their union so both old and new areas are
 * redrawn.
 */
package com.view.transform;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public final class TransformAnimation extends Animation {

	/** True when running on a platform older than API level 11 */
	public static final boolean preHoneycomb = Integer
			.valueOf(Build.VERSION.SDK) < Build.VERSION_CODES.HONEYCOMB;

	/**
	 * Weak keys let views be collected; each value holds its view only through a WeakReference.
	 */
	private static final WeakHashMap<View, TransformAnimation> animators = new WeakHashMap<View, TransformAnimation>();

	public static TransformAnimation attach(View v) {
		TransformAnimation wrapper = animators.get(v);
		// Reuses the cached wrapper only while it is still the view's animation, because some
		// other animation may have replaced it.
		if (wrapper == null || wrapper != v.getAnimation()) {
			wrapper = new TransformAnimation(v);
			animators.put(v, wrapper);
		}
		return wrapper;
	}
	private final Camera camera = new Camera();
    private final WeakReference<View> viewRef;

    /**
     * Transform state applied by computeMatrix; pivots default to the view centre when hasPivot is
     * false.
     */
    private float alpha = 1;
    private boolean hasPivot;
    private float pivotX;
    private float pivotY;
    private float rotationX;
    private float rotationY;
    private float rotationZ;
    private float scaleX = 1;
    private float scaleY = 1;
    private float translationX;
    private float translationY;

    /**
     * Scratch rectangles and matrix kept as fields so computing bounds creates no new objects.
     */
    private final RectF previousBounds = new RectF();
	private final RectF bounds = new RectF();
    private final Matrix matrix = new Matrix();

	/**
	 * Private constructor
	 *
	 * @param view the View instance, must not be null
	 */
	private TransformAnimation(View view) {
		// zero duration with fill-after keeps the transformation applied
		setDuration(0);
		setFillAfter(true);

		// set the animation on the view and keep only a weak reference to it
		view.setAnimation(this);
		viewRef = new WeakReference<View>(view);
	}

    /**
     * Does nothing when the value is unchanged; otherwise it redraws the area covering both
     * positions.
     */
    public final void setTranslationY(float translationY) {
        if (this.translationY != translationY) {
            final View view = viewRef.get();
            if (view != null) {
                // The old bounds must be taken before the field changes, so the area the view is
                // leaving is still redrawn.
                computeBounds(previousBounds, view);
            }

            this.translationY = translationY;
            View v = viewRef.get();
            if (v != null && v.getParent() != null) {
                final RectF rect = bounds;
                computeBounds(rect, v);
                // For a view 50 px tall at top 100 moving from 0 to 20, the old bounds are 100–150
                // and the new 120–170, so 100–170 is invalidated.
                rect.union(previousBounds);
                ((View)v.getParent()).invalidate(
                        (int) Math.floor(bounds.left),
                        (int) Math.floor(bounds.top),
                        (int) Math.ceil(bounds.right),
                        (int) Math.ceil(bounds.bottom));
            }
        }
    }

    /**
     * Maps the view's local rectangle through the transform and moves it into parent coordinates.
     */
    private void computeBounds(RectF bounds, View view) {
        bounds.set(0, 0, view.getWidth(), view.getHeight());
        final Matrix matrix = this.matrix;
        matrix.reset();
        computeMatrix(matrix, view);
        matrix.mapRect(bounds);
        bounds.offset(view.getLeft(), view.getTop());
        // Straighten bounds' rect.
        if (bounds.right < bounds.left) {
            // Swaps the edges back into order when a flip or rotation leaves them reversed.
            final float f = bounds.right;
            bounds.right = bounds.left;
            bounds.left = f;
        }
        if (bounds.bottom < bounds.top) {
            final float f = bounds.top;
            bounds.top = bounds.bottom;
            bounds.bottom = f;
        }
    }

    /**
     * Applies rotation first, then scale, then translation, so translation is never scaled.
     */
    private void computeMatrix(Matrix matrix, View view) {
        final float width = view.getWidth();
        final float height = view.getHeight();

        final boolean hasPivot = this.hasPivot;
        // Without an explicit pivot, transforms pivot around the view centre.
        final float pivotX = hasPivot ? this.pivotX : width / 2f;
        final float pivotY = hasPivot ? this.pivotY : height / 2f;

        final float rotationX = this.rotationX;
        final float rotationY = this.rotationY;
        final float rotationZ = this.rotationZ;
        if (rotationX != 0 || rotationY != 0 || rotationZ != 0) {
            final Camera camera = this.camera;
            camera.save();
            camera.rotateX(rotationX);
            camera.rotateY(rotationY);
            camera.rotateZ(-rotationZ);
            camera.getMatrix(matrix);
            camera.restore();
            // The pre- and post-translation make the camera rotation turn about the pivot rather
            // than the origin.
            matrix.preTranslate(-pivotX, -pivotY);
            matrix.postTranslate(pivotX, pivotY);
        }

        final float scaleX = this.scaleX;
        final float scaleY = this.scaleY;
        if (scaleX != 1.0f || scaleY != 1.0f) {
            matrix.postScale(scaleX, scaleY);
            // Shifts the scaled view back so the pivot stays put; width 100, pivot 50, scale 2
            // gives a shift of −0.5 × 100 = −50.
            matrix.postTranslate(-(pivotX / width) * ((scaleX * width) - width), -(pivotY / height) * ((scaleY * height) - height));
        }

        matrix.postTranslate(translationX, translationY);
    }

	@Override
	protected final void applyTransformation(float interpolatedTime, Transformation t) {
		// interpolatedTime is ignored: every frame applies the current alpha and matrix in full.
		final View view = viewRef.get();
        if (view != null) {
            t.setAlpha(alpha);
            computeMatrix(t.getMatrix(), view);
        }
	}

}
