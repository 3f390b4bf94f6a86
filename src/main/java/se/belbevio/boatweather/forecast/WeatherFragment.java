package se.belbevio.boatweather.forecast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import se.belbevio.boatweather.Boatweather;
import se.belbevio.boatweather.CameraMoveListener;
import se.belbevio.boatweather.MapActivity;
import se.belbevio.boatweather.R;
import se.belbevio.boatweather.VoidCallback;
import se.belbevio.boatweather.data.WeatherData;
import se.belbevio.boatweather.data.WeatherDataForTime;
import se.belbevio.boatweather.data.WeatherDataService;

public class WeatherFragment extends Fragment implements VoidCallback, CameraMoveListener {

	private static final String TAG = WeatherFragment.class.getName();

	// Used to keep track of the Weather data loading status. I.e to make sure
	// that we never try to start two loading processes simultaneously.
	private final AtomicBoolean loading = new AtomicBoolean(false);

	LoadWeatherDataTask loadTask;

	private boolean weatherLoaded = false;

	private boolean dataShown = false;

	private WeatherControlListener listener;

	/**
	 * The starting index, the index to where the data starts (this time).
	 */
	private static int startIndex = 0;

	/**
	 * The selected time index.
	 */
	static int timeIndex = 0;

	WeatherData weatherData;

	WindMarkerManager animator;

	public WeatherFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			final Bundle savedInstanceState) {
		View weatherView = getActivity().getLayoutInflater().inflate(
				R.layout.fragment_weather, container, false);

		ImageButton myLocationButton = (ImageButton) weatherView
				.findViewById(R.id.imageButtonWeatherMyLocation);
		myLocationButton
				.setOnClickListener(new ImageButton.OnClickListener() {

					@Override
					public void onClick(View v) {
						listener.zoomToMyLocation();
					}
				});

		ImageButton zoomToOverview = (ImageButton) weatherView
				.findViewById(R.id.imageButtonWeatherZoomToOverview);
		zoomToOverview.setOnClickListener(new ImageButton.OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.zoomToOverview();
			}
		});

		return weatherView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Intentionally saves no state.
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Load and animator state is reset so the refreshWeather call at the end can start a load
		// and build a new animator.
		weatherLoaded = false;
		loading.set(false);
		animator = null;

		final View view = getView();

		TextView temperatureText = (TextView) view
				.findViewById(R.id.textWeatherTempValue);
		TextView windSpeedText = (TextView) view
				.findViewById(R.id.textWeatherWindValue);
		TextView windDirectionText = (TextView) view
				.findViewById(R.id.textWindDirection);
		ImageView weatherCondIcon = (ImageView) view
				.findViewById(R.id.imageWeatherIcon);
		TextView weatherSeekBarTime = (TextView) view
				.findViewById(R.id.textWeatherSeekBarTime);
		ImageView windDirectionIcon = (ImageView) view
				.findViewById(R.id.imageWeatherWindDirection);

		temperatureText.setText("-");
		windSpeedText.setText("-");
		windDirectionText.setText("");
		weatherCondIcon
				.setImageResource(R.drawable.el_ic_weather_no_weatherdata);
		weatherSeekBarTime.setText("");
		windDirectionIcon.setVisibility(View.INVISIBLE);
		dataShown = false;

		SeekBar seekBarTime = (SeekBar) view
				.findViewById(R.id.seekBarWeatherSelectTime);
		seekBarTime
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// Only user drags are handled here; seekTo sets the progress itself and
						// updates the UI and markers on its own.
						if (fromUser) {
							setTimeIndex(progress);
							updateUi();
							float newRotation = getSelectedWd();
							animator.updateRotation(newRotation);
						}
					}
				});

		seekBarTime.setEnabled(false);

		ImageButton playForecastButton = (ImageButton) view
				.findViewById(R.id.buttonWeatherPlayForecast);
		playForecastButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (!weatherLoaded) {
					Log.w(TAG,
							"Can't play animation, weather data not loaded.");
				}

				// The tag holds the play state. Null (never clicked) or "Paused" starts playing,
				// and "Playing" pauses. setPausedIcon resets the tag to "Paused".
				if (v.getTag() == null || v.getTag().equals("Paused")) {
					// Click to start animation
					((Boatweather) getActivity().getApplicationContext())
							.getTracker(Boatweather.TrackerType.APP_TRACKER)
							.send(new HitBuilders.EventBuilder()
									.setCategory("Button Click")
									.setAction("Play").build());

					// Update icon so that we instead can pause.
					ImageButton button = (ImageButton) v;
					button.setImageResource(R.drawable.el_ic_play_round_pause);
					button.setTag("Playing");

					final SeekBar seek = (SeekBar) view
							.findViewById(R.id.seekBarWeatherSelectTime);
					final int max = seek.getMax();

					int currentProgress = seek.getProgress();
					// If at max progress, start from beginning
					if (currentProgress == max) {
						currentProgress = 0;
					}

					MarkerAnimator markerAnimator = animator.animator;
					Log.i(markerAnimator.tag, "Start Forecast Animation!");
					// Each run gets a new id from the counter, which is passed to every posted
					// step along with the shared running flag.
					long animationId = markerAnimator.generation
							.incrementAndGet();
					// The Handler binds to the looper of the thread that creates it, here the UI
					// thread of the click, so the steps run there.
					Handler handler = new Handler();
					// The step counter starts at the current position and is shared by all steps
					// of this run.
					AtomicInteger step = new AtomicInteger(currentProgress);
					markerAnimator.running.set(true);
					handler.post(new SeekRunnable(markerAnimator,
							animationId, WeatherFragment.this, step, max, handler));

				} else {
					// Click to pause animation
					setPausedIcon((ImageButton) v);
					((Boatweather) getActivity().getApplicationContext())
							.getTracker(Boatweather.TrackerType.APP_TRACKER)
							.send(new HitBuilders.EventBuilder()
									.setCategory("Button Click")
									.setAction("Pause").build());
					animator.cancelAnimations();
				}
			}
		});

		refreshWeather();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);

		// Hiding stops the animations and showing reloads for the current camera position. The
		// activity is told in both cases.
		if (hidden) {
			if (animator != null) {
				animator.cancelAnimations();
			}
		} else {
			refreshWeather();
		}

		((MapActivity) getActivity()).onWeatherVisibilityChanged();

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement the interface; otherwise the exception is rethrown
			// with the required interface named.
			listener = (WeatherControlListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement " + WeatherControlListener.class.getName());
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (this.loadTask != null) {
			// A cancelled AsyncTask never reaches onPostExecute, so the loading flag is cleared
			// here; otherwise no later load could start.
			this.loadTask.cancel(true);
		}
		if (loading != null) {
			loading.set(false);
		}
		if (animator != null) {
			animator.cancelAnimations();
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
		if (this.loadTask != null) {
			this.loadTask.cancel(true);
		}
		if (loading != null) {
			loading.set(false);
		}
	}

	/**
	 * Set the play button image to indicate that the animation in paused. This
	 * method will never play the animation but just update the ui.
	 */
	protected final void resetPlayButton() {
		// Without this guard, getView could be null once the fragment has been removed.
		if (!isAdded() || isRemoving()) {
			return;
		}

		ImageButton playBtn = (ImageButton) getView().findViewById(
				R.id.buttonWeatherPlayForecast);

		setPausedIcon(playBtn);
	}

	/**
	 * The icon and tag change together because the play handler reads only the tag.
	 */
	private static void setPausedIcon(ImageButton playBtn) {
		playBtn.setImageResource(R.drawable.el_ic_play_round);
		playBtn.setTag("Paused");
	}

	private void setTimeIndex(int idx) {
		timeIndex = idx;
	}

	@Override
	public final void call() {
		if (!isVisible()) {
			return;
		}

	}

	private void initAnimator(LatLng camCenter) {
		// The map is padded at top and bottom by the seek bar height plus
		// the action bar height.
		int seekBarHeight = WeatherFormatter.getSeekBarHeight(getActivity());
		int actionBarHeight = WeatherFormatter.getActionBarHeight(getActivity());
		int bottomPadding = seekBarHeight + actionBarHeight;

		GoogleMap map = ((MapActivity) getActivity()).map;
		// Padding is applied before the projection is read, so the grid corners come from the
		// padded region. For example, a 48 px seek bar plus a 56 px action bar pads 104 px at top
		// and bottom.
		map.setPadding(0, bottomPadding, 0, bottomPadding);
		Projection projection = map.getProjection();
		VisibleRegion visibleRegion = projection.getVisibleRegion();

		this.animator = new WindMarkerManager(camCenter,
				visibleRegion.farLeft, visibleRegion.nearRight, projection,
				getResources());

		animator.fillGrid(camCenter, map, getActivity());
		
	}


	@Override
	public final void onCameraMove(CameraPosition cp) {
		// While hidden, camera moves are ignored and any pending load is cancelled. A cancelled
		// task never reaches onPostExecute, so the loading flag is cleared here, as in onDestroy.
		if (!isVisible()) {
			// Make sure that outstanding tasks are cancelled
			if (this.loadTask != null) {
				this.loadTask.cancel(true);
			}
			loading.set(false);
			return;
		}

		MapActivity activity = (MapActivity) getActivity();
		

		// A new animator is built only when the map is ready and no drawn animator exists yet.
		if (activity.mapReady
				&& (animator == null || !animator.drawn)) {
			// Inits an animator
			initAnimator(cp.target);
		}

		final GoogleMap map = activity.map;

		// Update the animator for the new camera position.
		animator.onCameraChanged(cp, this, map);

		// loading data.
		if (loading.compareAndSet(false, true)) {
			this.loadTask = new LoadWeatherDataTask(cp.target);
			this.loadTask.execute();
		}

	}

	/**
	 * Unlike onCameraMove, this always builds a new animator. It does nothing but log while the
	 * map is null.
	 */
	private void refreshWeather() {
		final GoogleMap map = ((MapActivity) getActivity()).map;
		if (map == null) {
			Log.w(TAG, "Map is null");
		} else {
			CameraPosition camPos = map.getCameraPosition();
			// Inits an animator.
			initAnimator(camPos.target);

			animator.onCameraChanged(camPos, this, map);

			// loading data.
			if (loading.compareAndSet(false, true)) {
				this.loadTask = new LoadWeatherDataTask(camPos.target);
				this.loadTask.execute();
			}
		}
	}

	/**
	 * Updates the seekbar so that the weather data is shown for the given time,
	 * animate the markers so that the change in direction is visible.
	 * 
	 * @param timeIndex
	 *            the time index to show.
	 */
	protected final void seekTo(final int timeIndex) {
		// The index is set first because updateUi and getSelectedWd read it.
		setTimeIndex(timeIndex);

		View view = getView();
		final SeekBar seek = (SeekBar) view
				.findViewById(R.id.seekBarWeatherSelectTime);

		if (seek instanceof android.a.a) {
			((android.a.a) seek).setProgressAndThumb(timeIndex);
		} else {
			seek.setProgress(timeIndex);
		}

		updateUi();

		float toBearing = getSelectedWd();
		// The markers turn to the new bearing over 500 ms.
		animator.animator.rotateMarkers(toBearing, animator.markers, 500L);
	}

	/**
	 * Get the wind direction, in degrees, of the currently selected new time.
	 * 
	 * @return the wind direction in degrees from north.
	 */
	protected final float getSelectedWd() {
		// The seek bar index is relative to the first entry for now. For example, startIndex 3 and
		// timeIndex 2 read series entry 5.
		int timeIx = timeIndex + startIndex;
		return this.weatherData.getTimeSeries().get(timeIx).getWd();
	}

	final void updateUi() {

		try {
			List<WeatherDataForTime> timeSeries = this.weatherData
					.getTimeSeries();

			// With no series, or an index past its end, the UI is left as it is and dataShown does
			// not change.
			if (timeSeries == null || timeSeries.size() <= timeIndex + startIndex) {
				return;
			}

			WeatherDataForTime weatherDataForTime = timeSeries.get(timeIndex
					+ startIndex);

			View view = getView();

			TextView temperatureText = (TextView) view
					.findViewById(R.id.textWeatherTempValue);
			TextView windSpeedText = (TextView) view
					.findViewById(R.id.textWeatherWindValue);
			TextView directionText = (TextView) view
					.findViewById(R.id.textWindDirection);
			ImageView weatherCondIcon = (ImageView) view
					.findViewById(R.id.imageWeatherIcon);

			// Rounds to the nearest degree, halves up: 14.5 gives 15 and -2.7 gives -3.
			temperatureText.setText(Integer.toString(Math.round(weatherDataForTime
					.getT()))
					+ "\u00b0C");

			windSpeedText.setText(WeatherFormatter.formatWindText(
					weatherDataForTime, this.weatherData.hasGust()));

			String cardinalName = WeatherFormatter
					.getCardinalName(weatherDataForTime);
			String packageName = getActivity().getPackageName();
			// Each Cardinal name needs a string resource "cardinal_<name>". A missing one gives id
			// 0, whose lookup throws, and the catch below rethrows it.
			directionText.setText(getString(getResources().getIdentifier(
					"cardinal_" + cardinalName, "string", packageName)));

			weatherCondIcon.setImageResource(WeatherFormatter
					.getWeatherIcon(weatherDataForTime));

			TextView weatherSeekBarTime = (TextView) view
					.findViewById(R.id.textWeatherSeekBarTime);
			String label = WeatherFormatter.formatTimeLabel(weatherDataForTime
					.getDateLocalTime(), getActivity());

			weatherSeekBarTime
					.setText(label);

			// Also set the title bar.
			MapActivity activity = (MapActivity) getActivity();
			if (activity.actionBar != null) {
				// The label puts time and day on two lines; the title shows them on one.
				activity.actionBar.setTitle(label.replace("\n", " "));
			}

			WeatherFormatter.rotateWindIcon(weatherDataForTime.getWd(),view);

			dataShown = true;
		} catch (Exception e) {
			// Any failure is rethrown unchecked with its cause kept.
			throw new RuntimeException("Unable to set weather data in ui.", e);
		}
	}

	/**
	 * Interface that has to be implemented by the host activity.
	 * 
	 */
	public interface WeatherControlListener {

		/**
		 * Used by the weather part to ask the map part to zoom to the
		 * overview.
		 */
		public void zoomToOverview();

		/**
		 * Used by the weather part to ask the map part to move the camera to
		 * the current position of the user.
		 */
		public void zoomToMyLocation();
	}

	/**
	 * Fetches on a background thread and applies the result on the UI thread.
	 */
	public final class LoadWeatherDataTask extends
			AsyncTask<Void, Void, WeatherData> {
		private ProgressDialog progressDialog;
		private Exception loadError = null;
		private LatLng position;

		LoadWeatherDataTask(LatLng position) {
			this.position = position;
		}

		@Override
		protected final void onPreExecute() {
			// A progress dialog is shown only for uncached positions, so cached loads show no
			// dialog.
			if (!WeatherDataService.isCached(position)) {
				progressDialog = new ProgressDialog(WeatherFragment.this
						.getActivity(), 0);
				progressDialog.setMessage(getActivity().getString(
						R.string.weatherLoadingData));
				progressDialog.show();
			}
		}

		@Override
		protected final WeatherData doInBackground(Void... arg0) {
			return loadWeatherData();
		}

		@Override
		protected final void onPostExecute(WeatherData data) {
			// The flag is cleared and the dialog closed before any early return, so every path
			// below lets the next camera move or refresh start a new load.
			WeatherFragment.this.loading.set(false);

			try {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}

			} catch (IllegalArgumentException iae) {
				Log.w(TAG,
						"IllegalArgumentException onPostExecute in LoadWeatherDataTask!");
				return;
			}
			if (isCancelled()) {
				// the loaded data is thrown away
				return;
			}
			if (!WeatherFragment.this.isVisible()) {
				return;
			}
			ImageButton playButton = (ImageButton) WeatherFragment.this
					.getView().findViewById(R.id.buttonWeatherPlayForecast);
			final SeekBar seekBar = (SeekBar) WeatherFragment.this.getView()
					.findViewById(R.id.seekBarWeatherSelectTime);
			// loadError is set by loadWeatherData on any exception, and data is null in that case.
			if (loadError != null) {
				Log.d(TAG, "Weather data NOT loaded!");
				weatherLoaded = false;
				playButton.setEnabled(false);
				seekBar.setEnabled(false);
				ImageView weatherImage = (ImageView) WeatherFragment.this
						.getView().findViewById(R.id.imageWeatherIcon);
				weatherImage
						.setImageResource(R.drawable.el_ic_weather_no_weatherdata);

				String message = getResources().getString(
						R.string.weatherDataAlertMessage);
				String title = getResources().getString(
						R.string.weatherDataAlertTitle);

				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(title);
				builder.setMessage(message);
				builder.setNeutralButton(R.string.alertNeutralButton,null);
				builder.create().show();

			} else {

				Log.d(TAG, "Weather data loaded!");
				weatherLoaded = true;
				playButton.setEnabled(true);
				seekBar.setEnabled(true);

				// skip if new data is the same as old data.
				if (dataShown && data.equals(weatherData)) {
					// skip
					Log.i(TAG,
							"The same weatherdata has been returned, don't update UI.");
				} else {
					weatherData = data;

					Calendar cal = Calendar.getInstance(TimeZone
							.getTimeZone("Europe/London"));
					Date now = cal.getTime();

					// The seek bar position is added to this offset to pick a series entry.
					startIndex = weatherData.getStartIndex(now);

					SeekBar timeSeekBar = (SeekBar) getView().findViewById(
							R.id.seekBarWeatherSelectTime);
					// The seek bar offers at most 50 positions from startIndex. For example, 30
					// entries from now give a max of 29, while 80 give 49.
					timeSeekBar.setMax(Math.min(
							weatherData.getSize(now) - 1, 49));

					updateUi();

					float newRotation = getSelectedWd();
					animator.updateRotation(newRotation);
				}
			}

			super.onPostExecute(data);

		}

		@Override
		protected final void onCancelled() {
			// A cancelled task never reaches onPostExecute, so its progress dialog is closed here.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}

		private WeatherData loadWeatherData() {
			WeatherData wd = null;
			try {
				wd = WeatherDataService.getWeatherData(this.position, false);
				// A null result throws here and is reported as a load error.
				Log.v(TAG, "Retreived weather data: " + wd.getId());
			} catch (Exception ex) {
				ex.printStackTrace();
				loadError = ex;
			}
			return wd;
		}
	}

}
