/*
 * Drives forecast playback one step a second: each run bumps the shared counter, seeks the
 * fragment to it and reposts itself until the counter reaches steps, then resets the play button.
 */
package se.belbevio.boatweather.forecast;

import android.os.Handler;
import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

final class SeekRunnable implements Runnable {

	final MarkerAnimator animator;
	final long startGeneration;

	final WeatherFragment fragment;
	final AtomicInteger counter;
	final int steps;
	final Handler handler;

	SeekRunnable(MarkerAnimator animator, long startGeneration, WeatherFragment fragment, AtomicInteger counter,
			int steps, Handler handler) {
		this.animator = animator;
		this.startGeneration = startGeneration;
		this.fragment = fragment;
		this.counter = counter;
		this.steps = steps;
		this.handler = handler;
	}

	@Override
	public void run() {

		// A bumped animator generation, as from cancelAnimations or updateRotation, stops playback
		// and resets the button.
		if (startGeneration != animator.generation.get()) {
			Log.i(animator.tag, "Animation interupted! ");

			fragment.resetPlayButton();
			return;
		}

		final int progress = counter.incrementAndGet();
		fragment.seekTo(progress);
		if (progress < steps) {
			handler.postDelayed(this, 1000);
		} else {
			fragment.resetPlayButton();
		}
	}
}
