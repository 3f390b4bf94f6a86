/*
 * Runs the whole app through AppHarness and drives the weather panel the way a user would. A
 * camera move starts a forecast load task, and each test waits for that task to finish before
 * reading the panel's text, icon, seek bar and play button. The tests also check the progress
 * dialogs that mark each fetch, cache reuse by distance and age, and the alert after a failed
 * load. The wind arrow markers on the map are checked as well. WeatherFragment.timeIndex is static
 * and shared by the panel and shownHour, so it is the hour offset every check reads.
 */
package se.belbevio.boatweather.forecast;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.belbevio.boatweather.AppHarness.logged;
import static se.belbevio.boatweather.AppHarness.moveCamera;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import se.belbevio.boatweather.AppHarness;
import se.belbevio.boatweather.MapActivity;
import se.belbevio.boatweather.R;
import se.belbevio.boatweather.data.WeatherData;
import se.belbevio.boatweather.data.WeatherDataForTime;

@RunWith(RobolectricTestRunner.class)
public class WeatherPanelTest {

    private MapActivity activity;
    private WeatherFragment fragment;

    @Before
    public void startApp() throws IOException {
        activity = AppHarness.start();
        // The fragment is looked up after start, so each test gets the instance of a freshly
        // started app.
        fragment = (WeatherFragment) activity.getFragmentManager().findFragmentById(R.id.fragmentWeather);
    }

    /** Moves the camera and waits until the panel has handled the forecast for the new centre. */
    private void moveAndLoad(double latitude, double longitude, float zoom) {
        moveCamera(activity, latitude, longitude, zoom);
        // Moving the camera only starts the load, so fields such as weatherData are read only
        // after waiting.
        waitForLoad();
    }

    /** Runs the app until the panel's latest load task has finished. */
    private void waitForLoad() {
        AppHarness.idleUntil(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                // The field is read on every poll rather than captured once, so if the move
                // replaces the task, the new task is the one awaited.
                return fragment.loadTask.getStatus() == AsyncTask.Status.FINISHED;
            }
        });
    }

    private WeatherDataForTime shownHour() {
        WeatherData data = fragment.weatherData;
        // The hour on show is the step for the current time plus the static offset the seek bar
        // sets.
        return data.getTimeSeries().get(data.getStartIndex(new Date()) + WeatherFragment.timeIndex);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int progressDialogs() {
        int count = 0;
        for (Dialog dialog : ShadowAlertDialog.getShownDialogs()) {
            // Only progress dialogs are counted; the tests treat one new progress dialog as one
            // network fetch.
            count += dialog instanceof ProgressDialog ? 1 : 0;
        }
        return count;
    }

    @Test
    public void panelShowsTheSmhiForecastForTheCameraCentreAndCachesIt() throws ReflectiveOperationException {
        int dialogs = progressDialogs();
        // The first load at this centre shows one progress dialog, and its data has gusts.
        moveAndLoad(58.2, 17.3, 8f);
        assertEquals(dialogs + 1, progressDialogs());
        WeatherData data = fragment.weatherData;
        assertTrue(data.hasGust());
        assertEquals(58.2, Double.parseDouble(data.getLat()), 1e-3);

        WeatherDataForTime hour = shownHour();
        assertEquals(Math.round(hour.getT()) + "\u00b0C", text(R.id.textWeatherTempValue));
        // Wind is rounded by adding 0.5 and truncating, with the gust in brackets; for example,
        // 7.5 and 11.6 read "8(12) m/s".
        assertEquals((int) (hour.getWs() + 0.5) + "(" + (int) (hour.getGust() + 0.5) + ") m/s", text(R.id.textWeatherWindValue));
        // The direction text is the string resource named "cardinal_" plus the cardinal's name,
        // looked up at run time.
        assertEquals(activity.getString(activity.getResources().getIdentifier("cardinal_" + WeatherFormatter.getCardinalName(hour),
                "string", activity.getPackageName())), text(R.id.textWindDirection));
        ImageView icon = activity.findViewById(R.id.imageWeatherIcon);
        assertEquals(WeatherFormatter.getWeatherIcon(hour), shadowOf(icon.getDrawable()).getCreatedFromResId());
        String label = text(R.id.textWeatherSeekBarTime);
        // The label is "HH:mm", a line break, then the day label; the action bar shows the same
        // text on one line.
        assertTrue(label, label.matches("\\d\\d:\\d\\d\\n.+"));
        assertEquals(label.replace("\n", " "), activity.actionBar.getTitle());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageWeatherWindDirection).getVisibility());
        SeekBar seekBar = activity.findViewById(R.id.seekBarWeatherSelectTime);
        assertTrue(seekBar.isEnabled());
        // The seek bar has one position per step, capped at 49.
        assertEquals(Math.min(data.getTimeSeries().size() - 1, 49), seekBar.getMax());

        // About 0.04 degrees north and 0.05 west of the first centre, the same data object is
        // reused with no new dialog. About 0.07 north, a new fetch is made.
        moveAndLoad(58.24, 17.25, 8f);
        assertSame(data, fragment.weatherData);
        assertEquals(dialogs + 1, progressDialogs());
        moveAndLoad(58.27, 17.3, 8f);
        assertNotEquals(data, fragment.weatherData);
        assertEquals(dialogs + 2, progressDialogs());

        // Reflection moves the stored creation time 31 minutes back. Returning to the first centre
        // then fetches again, so data that old is not reused even at the same place.
        Field created = WeatherData.class.getDeclaredField("creationTime");
        created.setAccessible(true);
        ((Date) created.get(data)).setTime(System.currentTimeMillis() - 31 * 60_000L);
        moveAndLoad(58.2, 17.3, 8f);
        assertEquals(dialogs + 3, progressDialogs());
    }

    @Test
    public void outsideSmhisAreaTheForecastComesFromMetNoAndWithNoServerTheLoadFails() throws IOException {
        // At this centre the forecast comes without gusts, so the wind text has no brackets.
        moveAndLoad(50.0, -1.5, 8f);
        assertFalse(fragment.weatherData.hasGust());
        assertEquals(50.0, Double.parseDouble(fragment.weatherData.getLat()), 1e-3);
        assertEquals((int) (shownHour().getWs() + 0.5) + " m/s", text(R.id.textWeatherWindValue));

        AppHarness.makeServersUnreachable();
        try {
            moveAndLoad(51.0, -2.5, 8f);
        } finally {
            // The finally block makes the servers reachable again even if the load throws, so the
            // next test starts with working servers.
            AppHarness.makeServersReachable();
        }
        ImageView icon = activity.findViewById(R.id.imageWeatherIcon);
        // After a failed load the panel shows the no-data icon, disables play and the seek bar,
        // and shows an alert with the weather data title.
        assertEquals(R.drawable.el_ic_weather_no_weatherdata, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertFalse(activity.findViewById(R.id.buttonWeatherPlayForecast).isEnabled());
        assertFalse(activity.findViewById(R.id.seekBarWeatherSelectTime).isEnabled());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(activity.getString(R.string.weatherDataAlertTitle), shadowOf(alert).getTitle());
    }

    @Test
    public void draggingTheSeekBarShowsThatHourAndTurnsTheArrows() {
        SeekBar seekBar = activity.findViewById(R.id.seekBarWeatherSelectTime);
        // The x position for progress 5 is the left padding plus 5/max of the track width between
        // the paddings.
        float x = seekBar.getPaddingLeft() + (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) * 5f / seekBar.getMax();
        long now = SystemClock.uptimeMillis();
        // Down and up at the same point act as a tap. It sets both the seek bar progress and the
        // static timeIndex.
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, seekBar.getHeight() / 2f, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, seekBar.getHeight() / 2f, 0));
        assertEquals(5, seekBar.getProgress());
        assertEquals(5, WeatherFragment.timeIndex);

        WeatherDataForTime hour = shownHour();
        assertEquals(Math.round(hour.getT()) + "\u00b0C", text(R.id.textWeatherTempValue));
        // The arrows turn over an animation, so 300 ms pass before their rotation is compared with
        // the hour's wind direction.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        for (Marker arrow : arrows()) {
            assertEquals(hour.getWd(), arrow.getRotation(), 0.01f);
        }
    }

    @Test
    public void playStepsOncePerSecondToTheEndAndPauseStopsIt() {
        ImageButton play = activity.findViewById(R.id.buttonWeatherPlayForecast);
        SeekBar seekBar = activity.findViewById(R.id.seekBarWeatherSelectTime);
        // Play marks the button "Playing", swaps in the pause icon and logs the action. The first
        // step happens as soon as the looper idles, and then one step follows each second.
        play.performClick();
        assertEquals("Playing", play.getTag());
        assertEquals(R.drawable.el_ic_play_round_pause, shadowOf(play.getDrawable()).getCreatedFromResId());
        assertTrue(logged("action=Play"));
        shadowOf(getMainLooper()).idle();
        assertEquals(1, seekBar.getProgress());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, seekBar.getProgress());

        // Pause stops the stepping: three more seconds leave the progress at 2.
        play.performClick();
        assertEquals("Paused", play.getTag());
        assertTrue(logged("action=Pause"));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(2, seekBar.getProgress());

        play.performClick();
        // Resuming from 2 and idling for max seconds is enough time to reach the end. Play then
        // stops by itself at the last step and shows the play icon again.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seekBar.getMax()));
        assertEquals(seekBar.getMax(), seekBar.getProgress());
        assertEquals(seekBar.getMax(), WeatherFragment.timeIndex);
        assertEquals("Paused", play.getTag());
        assertEquals(R.drawable.el_ic_play_round, shadowOf(play.getDrawable()).getCreatedFromResId());
    }

    /** The wind arrows on the map: its markers without a title. */
    private List<Marker> arrows() {
        List<Marker> arrows = new ArrayList<>();
        for (Marker marker : activity.map.getMarkers()) {
            // Titled markers are skipped; arrows are the markers without a title.
            if (marker.getTitle() == null) {
                arrows.add(marker);
            }
        }
        return arrows;
    }

    /** The arrows by latitude, each row's longitudes in order. */
    private Map<Double, List<Double>> arrowRows() {
        // The TreeMap orders rows by latitude, south first. Arrows fall in the same row only if
        // their latitudes are exactly equal doubles.
        Map<Double, List<Double>> rows = new TreeMap<>();
        for (Marker arrow : arrows()) {
            if (!rows.containsKey(arrow.getPosition().latitude)) {
                rows.put(arrow.getPosition().latitude, new ArrayList<Double>());
            }
            rows.get(arrow.getPosition().latitude).add(arrow.getPosition().longitude);
        }
        for (List<Double> row : rows.values()) {
            Collections.sort(row);
        }
        return rows;
    }

    /** Checks that each row of arrows is shifted half a step from the one above; gives the step. */
    private double checkerboardStep() {
        List<List<Double>> rows = new ArrayList<>(arrowRows().values());
        // The step is the spacing of the first two arrows in the southernmost row, so that row
        // must hold at least two arrows.
        double step = rows.get(0).get(1) - rows.get(0).get(0);
        for (int i = 1; i < rows.size(); i++) {
            // Each row's first arrow is offset half a step from the row below, which is what makes
            // the checkerboard.
            assertEquals(step / 2, Math.abs(rows.get(i).get(0) - rows.get(i - 1).get(0)), 1e-6);
            assertEquals(step, rows.get(i).get(1) - rows.get(i).get(0), 1e-6);
        }
        return step;
    }

    @Test
    public void windArrowsFormACheckerboardThatFollowsPansAndZooms() {
        // Under the test runner the panel is in portrait, so the seek bar takes the portrait
        // height.
        assertEquals(activity.getResources().getDimensionPixelSize(R.dimen.seekbar_portrait_height), WeatherFormatter.getSeekBarHeight(activity));
        moveAndLoad(58.0, 17.0, 8f);
        // The 600 ms wait lets the arrows finish appearing. After it every arrow is fully opaque
        // and points in the selected wind direction.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
        List<List<Double>> rows = new ArrayList<>(arrowRows().values());
        double step = checkerboardStep();
        for (Marker arrow : arrows()) {
            assertEquals(1f, arrow.getAlpha(), 0f);
            assertEquals(fragment.getSelectedWd(), arrow.getRotation(), 0.01f);
        }

        // The markers from before the zoom are kept to check later that they are replaced, not
        // moved.
        List<Marker> before = activity.map.getMarkers();
        moveAndLoad(58.0, 17.6, 8f);
        // The starting values lie outside the longitude range, so the first row replaces both.
        double west = 180;
        double east = -180;
        for (List<Double> row : arrowRows().values()) {
            west = Math.min(west, row.get(0));
            east = Math.max(east, row.get(row.size() - 1));
        }
        // After panning 0.6 degrees east, arrows reach more than 0.5 degrees past the old east
        // edge. Cells left off screen in the west are gone.
        assertTrue("new cells east", east > rows.get(0).get(rows.get(0).size() - 1) + 0.5);
        assertTrue("off-screen cells west dropped", west > rows.get(0).get(0) + 0.3);

        // One zoom level in halves the arrow spacing, and none of the earlier markers remain on
        // the map.
        moveAndLoad(58.0, 17.3, 9f);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
        List<Double> row = arrowRows().values().iterator().next();
        assertEquals(step / 2, row.get(1) - row.get(0), 1e-3);
        for (Marker arrow : before) {
            assertFalse(activity.map.getMarkers().contains(arrow));
        }

        moveAndLoad(58.0, 17.3, 10f);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
        // At zoom 10 the spacing is a quarter of the zoom 8 spacing. The animator tracks exactly
        // as many markers as are on the map.
        assertEquals(step / 4, checkerboardStep(), 1e-3);
        assertEquals(arrows().size(), fragment.animator.markers.size());
        // Far to the north the checkerboard still holds, even though the longitude degrees there
        // are much shorter.
        moveAndLoad(63.99, 21.0, 8f);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
        checkerboardStep();
    }

    @Test
    public void hidingThePanelDuringALoadClosesItsDialogAndShowingItLoadsAgain() {
        // The map is moved directly so that a load starts without waiting. Menu item 0 then hides
        // the panel while that load runs.
        activity.map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(57.3, 16.2), 8f));
        shadowOf(activity).clickMenuItem(0);
        shadowOf(getMainLooper()).idle();
        // Hiding cancels the running task, and once it has finished no progress dialog is left
        // showing.
        assertTrue(fragment.loadTask.isCancelled());
        waitForLoad();
        for (Dialog dialog : ShadowAlertDialog.getShownDialogs()) {
            assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
        }

        // Showing the panel again starts a new task that is not cancelled, and it loads the
        // forecast for the centre set before.
        shadowOf(activity).clickMenuItem(0);
        shadowOf(getMainLooper()).idle();
        assertFalse(fragment.loadTask.isCancelled());
        waitForLoad();
        assertEquals(57.3, Double.parseDouble(fragment.weatherData.getLat()), 1e-3);
    }
}
