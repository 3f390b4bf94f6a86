/*
 * Builds a synthetic WeatherData forecast without any network call. Starting at the current time,
 * it creates one mock entry per hour, taking temperature, wind and weather flags from fixed
 * cycling tables, so every weather flag and both day and night states appear in a predictable
 * order. The reference time is the start time formatted with DateUtils.isoFormat, and the result
 * always reports gusts.
 */
package se.belbevio.boatweather.data;

import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import se.belbevio.boatweather.util.DateUtils;

/**
 * Generates test data for applications.
 */
public class WeatherDataGenerator {

	private static final float[] temperatures = new float[] { -35f, -19f, -10f, -3f, 0f, 1f, 10f, 25f, 35f, 40};
	/**
	 * Each weather name appears twice in a row and sunUp alternates, and both tables have 22
	 * entries, so each condition shows up once by day and once by night.
	 */
	private static final String[] weather = new String[] { "clear", "clear", "heavy", "heavy", "partlyc", "partlyc", "showers", "showers", "rain", "rain", "ratherc", "ratherc", "cloudy", "cloudy", "sleet", "sleet", "snow", "snow", "thundershowers", "thundershowers", "thunderstorms", "thunderstorms"};
	private static final boolean[] sunUp = new boolean[] { true, false, true, false, true, false, true, false, true, false, true, false, true, false, true, false, true, false, true, false, true, false};
	
	public static WeatherData generateTestData(int wantedSize, double lat, double lon) {
		Log.v(WeatherDataGenerator.class.getName(), "Using generated weather data!");
		// At least 36 hourly entries are produced, even if a smaller size is asked for.
		int size = Math.max(wantedSize, 36);

		Date start = new Date();
		String reference = DateUtils.isoFormat.format(start);

		List<WeatherDataForTime> timeseries = generateTimeSeries(start, size);

		return new WeatherData(UUID.randomUUID(), Double.toString(lat), Double.toString(lon), reference, timeseries, true);
	}

	private static List<WeatherDataForTime> generateTimeSeries(Date start, int size) {
		List<WeatherDataForTime> timeseries = new ArrayList<>();
		Calendar time = Calendar.getInstance();
		time.setTime(start);

		for (int i = 0; i < size; i++) {
			float t = temperatures[i % temperatures.length];
			// Directions spread evenly over the circle; for example, 36 entries step by 10 degrees
			// from 0 to 350.
			float wd = (360f / size) * i;
			float ws = i * 2f;
			float gust;
			// The first entry has no gust. Later entries get a gust 4 above the wind speed, which
			// rises by 2 per hour.
			if (i == 0) {
				gust = 0;
			} else {
				gust = ws + 4f;
			}
			Date date = time.getTime();

			String formatTime = DateUtils.isoFormat.format(date);

			WeatherDataForTimeMock wDTime = new WeatherDataForTimeMock( formatTime, t, wd, ws, gust);
			wDTime.clearSky = weather[i % weather.length].equals("clear");
			wDTime.heavyRain = weather[i % weather.length].equals("heavy");
			wDTime.partlyCloudy = weather[i % weather.length].equals("partlyc");
			wDTime.showers = weather[i % weather.length].equals("showers");
			wDTime.rain = weather[i % weather.length].equals("rain");
			wDTime.ratherCloudy = weather[i % weather.length].equals("ratherc");
			wDTime.cloudy = weather[i % weather.length].equals("cloudy");
			wDTime.sleet = weather[i % weather.length].equals("sleet");
			wDTime.snow = weather[i % weather.length].equals("snow");
			wDTime.thunderShowers = weather[i % weather.length].equals("thundershowers");
			wDTime.thunderStorms = weather[i % weather.length].equals("thunderstorms");
			wDTime.sunUp = sunUp[i % sunUp.length];

			timeseries.add(wDTime);

			// The calendar advances after each entry is built, so entry i falls i hours after the
			// start.
			time.add(Calendar.HOUR_OF_DAY, 1);
		}

		return timeseries;
	}
}
