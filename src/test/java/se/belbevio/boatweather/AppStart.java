package se.belbevio.boatweather;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): starts the app under Robolectric and prints what the screen
 * shows once the forecast has loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        MapActivity activity = AppHarness.start();
        TextView temperature = activity.findViewById(R.id.textWeatherTempValue);
        System.out.println("Action bar:     " + activity.actionBar.getTitle());
        System.out.println("Temperature:    " + temperature.getText());
        System.out.println("Wind:           " + ((TextView) activity.findViewById(R.id.textWeatherWindValue)).getText()
                + " " + ((TextView) activity.findViewById(R.id.textWindDirection)).getText());
        System.out.println("Harbor markers: " + AppHarness.countMarkers(activity, true));
        System.out.println("Wind arrows:    " + AppHarness.countMarkers(activity, false));
    }
}
