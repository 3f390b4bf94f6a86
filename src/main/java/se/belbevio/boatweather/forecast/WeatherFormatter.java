/*
 * Turns one forecast time step into what the weather panel shows: rounded wind text, a cardinal
 * name, a condition icon, a two-line time label and a rotated wind direction icon. It also reads
 * two pixel heights from the activity's resources and theme. All methods are static, and the only
 * shared state is the time format.
 */
package se.belbevio.boatweather.forecast;

import android.app.Activity;
import android.graphics.Matrix;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import se.belbevio.boatweather.R;
import se.belbevio.boatweather.data.Cardinal;
import se.belbevio.boatweather.data.WeatherDataForTime;
import se.belbevio.boatweather.util.DateUtils;

public class WeatherFormatter {

	/**
	 * Shared by every formatTimeLabel call; its locale is fixed when the class loads.
	 */
	private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat(
			"HH:mm", Locale.getDefault());
	
	private static final String TAG = WeatherFormatter.class.getName();
	
	protected static String formatWindText(WeatherDataForTime wdft, boolean hasGust) {
		// Adding 0.5 before truncating rounds halves up for non-negative speeds: 4.5 gives 5, 4.4
		// gives 4.
		int windSpeed = (int) (wdft.getWs() + 0.5);
		int windGust = (int) (wdft.getGust() + 0.5);
		// With speed 4.6 and gust 7.2 this gives "5(7) m/s".
		if (hasGust) {
			return String.format(Locale.getDefault(), "%d(%d) m/s", windSpeed,
					windGust);
		} else {
			return String.format(Locale.getDefault(), "%d m/s",
					windSpeed);
		}
	}

	protected static String getCardinalName(WeatherDataForTime wdft) {
		// updateUi prefixes this name with "cardinal_" to look up a string resource, so each name
		// Cardinal returns needs a matching resource.
		return Cardinal.getCardinal(wdft.getWd()).toString();
	}

	/**
	 * The first matching test wins, so thunder is checked before the cloud and rain cases, and
	 * heavy rain before rain. Only the clear and cloudy cases have night icons.
	 */
	protected static int getWeatherIcon(WeatherDataForTime wdft) {
		if (wdft.isThunderStorm()) {
			return R.drawable.el_ic_weather_thunderstorms;
		} else if (wdft.isThunderShowers()) {
			return R.drawable.el_ic_weather_thundershowers;
		} else if (wdft.isClearSky()) {
			return wdft.isSunUp() ? R.drawable.el_ic_weather_clear_sky
					: R.drawable.el_ic_weather_clear_sky_night;
		} else if (wdft.isRatherCloudy()) {
			return wdft.isSunUp() ? R.drawable.el_ic_weather_rather_cloudy
					: R.drawable.el_ic_weather_rather_cloudy_night;
		} else if (wdft.isPartlyCloudy()) {
			return wdft.isSunUp() ? R.drawable.el_ic_weather_partly_cloudy
					: R.drawable.el_ic_weather_partly_cloudy_night;
		} else if (wdft.isCloudy()) {
			return R.drawable.el_ic_weather_cloudy;
		} else if (wdft.isShowers()) {
			return R.drawable.el_ic_weather_partly_cloudy_with_rain;
		} else if (wdft.isHeavyRain()) {
			return R.drawable.el_ic_weather_heavy_rain;
		} else if (wdft.isRain()) {
			return R.drawable.el_ic_weather_rain;
		} else if (wdft.isSleet()) {
			return R.drawable.el_ic_weather_sleet;
		} else if (wdft.isSnow()) {
			return R.drawable.el_ic_weather_snow;
		} else {
			return R.drawable.el_ic_weather_no_weatherdata;
		}
	}

	protected static String formatTimeLabel(Date date, Activity a) {
		StringBuilder label = new StringBuilder();
		// The time goes on the first line and the day label on the second; updateUi swaps the
		// newline for a space when it sets the title bar.
		label.append(TIME_FORMAT.format(date));
		label.append("\n");
		label.append(DateUtils
				.dayLabel(date, a));
		return label.toString();
	}

	protected static void rotateWindIcon(float toBearing, View view) {
		// Rotates the wind direction icon around its center.
		Matrix matrix = new Matrix();
		
		ImageView windDirectionIcon = (ImageView) view
				.findViewById(R.id.imageWeatherWindDirection);
		windDirectionIcon.setVisibility(View.VISIBLE);
		// The image matrix set below only takes effect with the MATRIX scale type.
		windDirectionIcon.setScaleType(ImageView.ScaleType.MATRIX);

		// Integer division, so a 45 by 45 icon pivots at 22,22.
		int centerWidth = windDirectionIcon.getWidth()/2;
		int centerHeight = windDirectionIcon.getHeight()/2;
		
		Log.i(TAG,"WindDirection size : Width:"+windDirectionIcon.getWidth()
				+", Height:"+windDirectionIcon.getHeight());
		Log.i(TAG,"Rotation WindDirectionIcon : Rotation:"
				+toBearing+", CenterWidth:"+centerWidth+", "
				+" CenterHeight:"+centerHeight);
		
		// A new matrix is built on each call, so the icon turns to toBearing absolutely rather
		// than adding to its last rotation.
		matrix.postRotate(toBearing, centerWidth, centerHeight);
		windDirectionIcon.setImageMatrix(matrix);
	}
	
	protected static int getSeekBarHeight(Activity a) {
	    // The seek bar height is a dimension resource, not a theme attribute.
	    return a.getResources().getDimensionPixelSize(R.dimen.seekbar_portrait_height);
	}
	
	protected static int getActionBarHeight(Activity a) {
		// Stays 0 when the theme does not resolve actionBarSize.
		int actionBarHeight = 0;
		TypedValue tv = new TypedValue();
	    if (a.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
	      // Converts the attribute's complex dimension, such as a dp value, to pixels for this
	      // display.
	      actionBarHeight =  TypedValue.complexToDimensionPixelSize(tv.data,a.getResources().getDisplayMetrics());
	     }
	    return actionBarHeight;
	}

}
