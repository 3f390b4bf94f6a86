/*
 * Subclass of WeatherDataForTime whose weather and daylight checks return flags that are set
 * directly, instead of deriving them from cloud cover, precipitation category and time. Only the
 * basic constructor is available here, so the cloud and precipitation values stay zero.
 */
package se.belbevio.boatweather.data;

/**
 * Mocks  a weather data for time, used only for testing.
 */
public class WeatherDataForTimeMock extends WeatherDataForTime {

	protected WeatherDataForTimeMock(String validTime, float t, float wd,
			float ws, float gust) {
		super(validTime, t, wd, ws, gust);
	}

	/**
	 * These fields are package-private so that code in this package can assign them after
	 * construction; any flag left unset reads false.
	 */
	boolean clearSky;
	boolean ratherCloudy;
	boolean partlyCloudy;
	boolean cloudy;
	boolean thunderShowers;
	boolean thunderStorms;
	boolean showers;
	boolean rain;
	boolean heavyRain;
	boolean sleet;
	boolean snow;
	
	boolean sunUp;

	@Override
	public boolean isClearSky() {
		return clearSky;
	}

	@Override
	public boolean isRatherCloudy() {
		return ratherCloudy;
	}

	@Override
	public boolean isPartlyCloudy() {
		return partlyCloudy;
	}

	@Override
	public boolean isCloudy() {
		return cloudy;
	}

	@Override
	public boolean isThunderShowers() {
		return thunderShowers;
	}

	@Override
	public boolean isThunderStorm() {
		return thunderStorms;
	}

	@Override
	public boolean isShowers() {
		return showers;
	}

	@Override
	public boolean isRain() {
		return rain;
	}

	@Override
	public boolean isHeavyRain() {
		return heavyRain;
	}

	@Override
	public boolean isSleet() {
		return sleet;
	}

	@Override
	public boolean isSnow() {
		return snow;
	}
	
	@Override
	public boolean isSunUp() {
		return sunUp;
	}


}
