package se.belbevio.boatweather.forecast;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.google.android.gms.maps.model.Marker;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import se.belbevio.boatweather.R;

/**
 * Rotation and fade animations run as Handler frames on the looper of the calling thread.
 * Rotations stop once generation changes.
 */
public class MarkerAnimator {

	final String tag = MarkerAnimator.class.getName();

	/** The last rotation, used to smooth out the rotation animation */
	private float lastRotation = 0;

	/** Generation number, used to prevent two animations from running simultaneously. */
	final AtomicLong generation = new AtomicLong(0);

	final AtomicBoolean running = new AtomicBoolean(false);

	/**
	 * Sets the rotation of the provided markers to the desired angle from north using a fancy animation.
	 * 
	 * @param angle
	 *            the angle from north.
	 * @param markers
	 *            the markers to apply the rotation to.
	 * @param duration
	 *            the rotation duration in milliseconds.
	 */
	void rotateMarkers(final float angle, final List<Marker> markers, final long duration) {
		// Callers increment generation before starting, so any older loop sees a mismatch on its
		// next frame and returns.
		final long startGeneration = generation.get();
		// Binds to the calling thread's looper, so this must be called from a thread that has one.
		final Handler handler = new Handler();
		final long startTime = SystemClock.uptimeMillis();
		final Interpolator interpolator = new LinearInterpolator();
		final float startRotation = this.lastRotation;
		final float endRotation = angle;
		Log.i(tag, "Rotation start and end : " + startRotation + ",  " + endRotation);
		this.lastRotation = angle;
		// Picks which way to turn. Example: from 10 to 350 the difference is 340, so it
		// interpolates from 10 to -10, a 20 degree turn instead of 340; from 350 to 10 it
		// interpolates from 350 to 370.
		final boolean clockwise = Math.abs(angle - startRotation) < 180f;
		handler.post(new Runnable() {

			@Override
			public void run() {

				if (startGeneration != generation.get()) {
					Log.i(tag, "Rotation interupted! ");
					return;
				}

				long elapsed = SystemClock.uptimeMillis() - startTime;
				// New frames are posted every 20 ms, so a 200 ms rotation takes about 10 frames.
				float t = interpolator.getInterpolation(elapsed / (float) duration);
				if (t < 1.0) {
					float newRotation = startRotation * (1 - t) + t * angle;
					if (!clockwise) {
						float x = angle > startRotation ? angle - 360f : angle + 360f;
						newRotation = (startRotation) * (1 - t) + t * (x);
					}
					for (Marker marker : markers) {
						marker.setRotation(newRotation);
					}
					// Keeps the angle actually shown, so an interrupted rotation is resumed from
					// where it stopped.
					lastRotation = newRotation;
					handler.postDelayed(this, 20l);
				} else {
					for (Marker marker : markers) {
						marker.setRotation(angle);
					}
					lastRotation = angle;
				}
			}
		});
	}

	/**
	 * Animates the fading out of all markers present in the specified list. The markers are
	 * removed once they are fully transparent.
	 * 
	 * @param markers All markers that should fade away.
	 */
	protected static void fadeOutMarkers(final List<Marker> markers) {
		if (markers.isEmpty()) {
			return;
		}

		final Handler handler = new Handler();
		final long startTime = SystemClock.uptimeMillis();
		final Interpolator interpolator = new LinearInterpolator();
		// Copied so the caller may clear or refill its list while the 500 ms fade runs. The
		// markers are removed from the map once alpha reaches 0.
		final List<Marker> arrows = new LinkedList<Marker>(markers);

		handler.post(new Runnable() {
			@Override
			public void run() {
				final long elapsed = SystemClock.uptimeMillis() - startTime;
				final long duration = 500;
				float t = interpolator.getInterpolation(elapsed / (float) duration);
				final float newAlpha = Math.max(1 - t, 0);
				for (Marker arrow : arrows) {
					arrow.setAlpha(newAlpha);
				}
				if (newAlpha > 0) {
					handler.postDelayed(this, 30);
				} else {
					for (Marker arrow : arrows) {
						arrow.remove();
					}
				}
			}
		});
	}

	/**
	 * Performs an alpha fade-in animation on the specified marker.
	 *
	 * @param marker the marker that should fade in.
	 */
	protected static void fadeInMarker(final Marker marker, Context context) {
		// Starts transparent so the marker does not flash fully opaque before the animator's first
		// frame.
		marker.setAlpha(0f);
		AnimatorSet fadeInAnimation = (AnimatorSet) AnimatorInflater.loadAnimator(context,
				R.animator.wind_marker_fade_in_animator);
		fadeInAnimation.setTarget(marker);
		fadeInAnimation.start();
	}
}
