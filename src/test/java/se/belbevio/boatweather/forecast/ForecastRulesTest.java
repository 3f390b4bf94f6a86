/*
 * Checks the forecast rules used by the weather panel without going through its views. It covers
 * parsing met.no XML into steps, picking the weather icon from thunder, cloud and precipitation
 * values by day or night, the wind text, compass sectors, day labels, finding the start step for a
 * time, and the generated forecast with its cache. The helpers build steps whose validTime is a
 * chosen local hour, so the day and night cases hold in any time zone the tests run in.
 */
package se.belbevio.boatweather.forecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.android.gms.maps.model.LatLng;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import se.belbevio.boatweather.R;
import se.belbevio.boatweather.data.Cardinal;
import se.belbevio.boatweather.data.WeatherData;
import se.belbevio.boatweather.data.WeatherDataForTime;
import se.belbevio.boatweather.data.WeatherDataService;
import se.belbevio.boatweather.data.metno.MetNoDataParser;
import se.belbevio.boatweather.util.DateUtils;

/** The rules under the weather panel: parsing, classes, icons, directions, labels and indexes. */
@RunWith(RobolectricTestRunner.class)
public class ForecastRulesTest {

    /**
     * The 'Z' is a literal, not a zone field, so it is only correct for values already converted
     * to UTC, as atLocalHour does.
     */
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");

    /** validTime of the given local hour on a summer day. */
    private static String atLocalHour(int hour) {
        // The hour is taken in the system zone and then shifted to UTC. Code that reads the time
        // back as local then sees the hour that was asked for. For example, in a zone two hours
        // ahead of UTC, 12 becomes "2026-06-01T10:00:00Z".
        return ZonedDateTime.of(2026, 6, 1, hour, 0, 0, 0, ZoneId.systemDefault())
                .withZoneSameInstant(ZoneOffset.UTC).format(ISO);
    }

    /**
     * Four fixed values follow the time, and only thunder (tstm), cloud cover (tcc) and
     * precipitation category (pcat) vary between calls. The gust text test shows that the third
     * and fourth fixed values are wind speed and gust.
     */
    private static WeatherDataForTime hour(int localHour, float tstm, float tcc, float pcat) {
        return new WeatherDataForTime(atLocalHour(localHour), 10f, 90f, 5f, 8f, tstm, tcc, pcat, 0f, 0f);
    }

    @Test
    public void metNoSymbolsGivePrecipitationAndThunder() throws Exception {
        // Each hour gets two time elements: one with the location values, and one holding only the
        // symbol whose from attribute is not a time. The test expects symbol i to end up on step i
        // anyway.
        StringBuilder xml = new StringBuilder("<weatherdata><meta><model from=\"2026-06-01T00:00:00Z\"/></meta><product>");
        List<String> symbols = Arrays.asList("Sun", "Snow", "RainSnow", "Rain", "LightRainThunder", "Drizzle", "HeavySleet", "LightSleet", "Sleet");
        for (int i = 0; i < symbols.size(); i++) {
            String time = String.format(Locale.US, "2026-06-01T%02d:00:00Z", i);
            xml.append("<time from=\"").append(time).append("\" to=\"").append(time).append("\"><location latitude=\"59.3\" longitude=\"18.1\">")
                    .append("<temperature value=\"12.5\"/><windDirection deg=\"200\"/><windSpeed mps=\"6.5\"/><cloudiness percent=\"50\"/>")
                    .append("</location></time><time from=\"x\" to=\"").append(time).append("\"><location><symbol id=\"")
                    .append(symbols.get(i)).append("\"/></location></time>");
        }
        WeatherData data = MetNoDataParser.parseMetNoXML(new ByteArrayInputStream(
                xml.append("</product></weatherdata>").toString().getBytes(StandardCharsets.UTF_8)));

        // Expected categories in the list's order: Sun 0, Snow 1, RainSnow 1, Rain 3,
        // LightRainThunder 3, Drizzle 4, HeavySleet 5, LightSleet 6, Sleet 2.
        float[] pcat = {0, 1, 1, 3, 3, 4, 5, 6, 2};
        for (int i = 0; i < symbols.size(); i++) {
            WeatherDataForTime step = data.getTimeSeries().get(i);
            assertEquals(symbols.get(i), pcat[i], step.getPcat(), 0f);
            // Only symbols whose name contains "Thunder" give tstm 8; every other symbol gives 0.
            assertEquals(symbols.get(i), symbols.get(i).contains("Thunder") ? 8f : 0f, step.getTstm(), 0f);
        }
        WeatherDataForTime first = data.getTimeSeries().get(0);
        // The 50 percent cloudiness is expected to become 4, on the same scale where the icon
        // tests use 8 for full cover.
        assertEquals(4f, first.getTcc_mean(), 0f);
        // These steps have no gust value, so gust is expected to equal wind speed, and hasGust is
        // false for the whole set.
        assertEquals(first.getWs(), first.getGust(), 0f);
        // The latitude stays the attribute's text, and the reference time comes from the model
        // element's from attribute.
        assertEquals("59.3", data.getLat());
        assertEquals("2026-06-01T00:00:00Z", data.getReferenceTime());
        assertEquals(false, data.hasGust());
    }

    @Test
    public void weatherClassesPickTheIcon() {
        // With tstm 60, cloud 7.5 gives thunderstorms and cloud 3 gives thundershowers, whatever
        // the precipitation category.
        assertEquals(R.drawable.el_ic_weather_thunderstorms, WeatherFormatter.getWeatherIcon(hour(12, 60, 7.5f, 3)));
        assertEquals(R.drawable.el_ic_weather_thundershowers, WeatherFormatter.getWeatherIcon(hour(12, 60, 3, 3)));
        assertEquals(R.drawable.el_ic_weather_clear_sky, WeatherFormatter.getWeatherIcon(hour(12, 0, 0.2f, 0)));
        // The same clear sky at 02 local gives the night icon. At 22 with cloud 5 the day icon is
        // still expected, while at 05 with cloud 6 the night variant is expected.
        assertEquals(R.drawable.el_ic_weather_clear_sky_night, WeatherFormatter.getWeatherIcon(hour(2, 0, 0.2f, 0)));
        assertEquals(R.drawable.el_ic_weather_rather_cloudy, WeatherFormatter.getWeatherIcon(hour(22, 0, 5, 0)));
        assertEquals(R.drawable.el_ic_weather_partly_cloudy_night, WeatherFormatter.getWeatherIcon(hour(5, 0, 6, 0)));
        assertEquals(R.drawable.el_ic_weather_cloudy, WeatherFormatter.getWeatherIcon(hour(12, 0, 8, 0)));
        assertEquals(R.drawable.el_ic_weather_partly_cloudy_with_rain, WeatherFormatter.getWeatherIcon(hour(12, 0, 6, 4)));
        assertEquals(R.drawable.el_ic_weather_rain, WeatherFormatter.getWeatherIcon(hour(12, 0, 8, 5)));
        // Same cloud (8) and category (3) as plain rain, but the last argument is 6, and that
        // switches the icon to heavy rain.
        assertEquals(R.drawable.el_ic_weather_heavy_rain, WeatherFormatter.getWeatherIcon(
                new WeatherDataForTime(atLocalHour(12), 10f, 90f, 5f, 8f, 0, 8, 3, 0, 6f)));
        assertEquals(R.drawable.el_ic_weather_sleet, WeatherFormatter.getWeatherIcon(hour(12, 0, 8, 2)));
        assertEquals(R.drawable.el_ic_weather_snow, WeatherFormatter.getWeatherIcon(hour(12, 0, 8, 1)));
        // Cloud 0.7 matches none of the classes above, so the no-data icon comes back even though
        // a time is present.
        assertEquals(R.drawable.el_ic_weather_no_weatherdata, WeatherFormatter.getWeatherIcon(hour(12, 0, 0.7f, 0)));
        WeatherDataForTime windy = new WeatherDataForTime(atLocalHour(12), 0, 0, 7.5f, 11.6f, 0, 0, 0, 0, 0);
        // Speed 7.5 rounds to 8 and gust 11.6 rounds to 12; the gust is shown in brackets only
        // when the flag is true.
        assertEquals("8(12) m/s", WeatherFormatter.formatWindText(windy, true));
        assertEquals("8 m/s", WeatherFormatter.formatWindText(windy, false));
    }

    @Test
    public void directionsFallIntoTheirSectors() {
        // The sector edges are traced here: 22.5 is still N, 45 is NE, 202.5 is SW, 337.4 is NW
        // and 337.5 is N again. A negative bearing such as -10 is also expected to read as N.
        assertEquals(Cardinal.N, Cardinal.getCardinal(0f));
        assertEquals(Cardinal.N, Cardinal.getCardinal(22.5f));
        assertEquals(Cardinal.NE, Cardinal.getCardinal(45f));
        assertEquals(Cardinal.SW, Cardinal.getCardinal(202.5f));
        assertEquals(Cardinal.NW, Cardinal.getCardinal(337.4f));
        assertEquals(Cardinal.N, Cardinal.getCardinal(337.5f));
        assertEquals(Cardinal.N, Cardinal.getCardinal(-10f));
    }

    @Test
    public void dayLabelsSayTodayTomorrowTheWeekdayOrTheDate() {
        // The activity supplies the resources for the localized labels. The expected "Today" and
        // "Tomorrow" assume an English default locale.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        LocalDate today = LocalDate.now();
        // Noon keeps each date on the intended day when it is turned into a Date in the system
        // zone.
        assertEquals("Today", DateUtils.dayLabel(atNoon(today), activity));
        assertEquals("Tomorrow", DateUtils.dayLabel(atNoon(today.plusDays(1)), activity));
        // Three days ahead gives the full English weekday name. Ten days ahead gives the short
        // date in the default locale.
        assertEquals(today.plusDays(3).getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH),
                DateUtils.dayLabel(atNoon(today.plusDays(3)), activity));
        Date later = atNoon(today.plusDays(10));
        assertEquals(DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(later), DateUtils.dayLabel(later, activity));
    }

    private static Date atNoon(LocalDate day) {
        return Date.from(day.atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant());
    }

    @Test
    public void startIndexIsTheStepBeforeTheFirstOneAfterTheDate() {
        List<WeatherDataForTime> series = Arrays.asList(
                hourAt("2026-06-01T10:00:00Z"), hourAt("2026-06-01T11:00:00Z"), hourAt("2026-06-01T12:00:00Z"));
        // The steps are at 10, 11 and 12 UTC.
        WeatherData data = new WeatherData(UUID.randomUUID(), "59", "18", "2026-06-01T10:00:00Z", series, true);
        // A time before the first step gives 0, 10:30 gives 0 and 11:30 gives 1. In each case that
        // is the step just before the first one after the time, or 0 if none comes before. At
        // 12:30 no later step exists, so a RuntimeException is expected.
        assertEquals(0, data.getStartIndex(DateUtils.parseIsoDate("2026-06-01T09:00:00Z")));
        assertEquals(0, data.getStartIndex(DateUtils.parseIsoDate("2026-06-01T10:30:00Z")));
        assertEquals(1, data.getStartIndex(DateUtils.parseIsoDate("2026-06-01T11:30:00Z")));
        assertThrows(RuntimeException.class, () -> data.getStartIndex(DateUtils.parseIsoDate("2026-06-01T12:30:00Z")));
    }

    private static WeatherDataForTime hourAt(String validTime) {
        return new WeatherDataForTime(validTime, 0, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    @Test
    public void generatedForecastHasHourlyStepsWithEveryWeather() throws Exception {
        // The test expects 36 steps one hour apart for this position. The first three steps give
        // clear day, clear night and heavy rain icons, and gust grows from 0 at step 0 to 10 at
        // step 3.
        WeatherData data = WeatherDataService.getWeatherData(new LatLng(10.0, 20.0), true);
        List<WeatherDataForTime> series = data.getTimeSeries();
        assertEquals(36, series.size());
        assertEquals("10.0", data.getLat());
        for (int i = 1; i < series.size(); i++) {
            assertEquals(3_600_000L, series.get(i).getDateUTC().getTime() - series.get(i - 1).getDateUTC().getTime());
        }
        assertEquals(0f, series.get(0).getGust(), 0f);
        assertEquals(10f, series.get(3).getGust(), 0f);
        assertEquals(R.drawable.el_ic_weather_clear_sky, WeatherFormatter.getWeatherIcon(series.get(0)));
        assertEquals(R.drawable.el_ic_weather_clear_sky_night, WeatherFormatter.getWeatherIcon(series.get(1)));
        assertEquals(R.drawable.el_ic_weather_heavy_rain, WeatherFormatter.getWeatherIcon(series.get(2)));
        // A point 0.05 degrees off in both latitude and longitude counts as cached, so the cache
        // matches nearby positions, not only exact ones.
        assertTrue(WeatherDataService.isCached(new LatLng(10.05, 19.95)));
    }
}
