package se.belbevio.boatweather.data;

import java.util.Calendar;
import java.util.Date;

import se.belbevio.boatweather.util.DateUtils;

/**
 * One forecast step. Fields a constructor does not set stay 0.
 */
public class WeatherDataForTime {
 	String validTime;
	
	private float t;
	private float msl;
	private float vis;
	private float wd;
	private float ws;
	private float r;
	private float tstm;
	private float gust;
	
	private float pcat;
	
	private float tcc_mean;
	private float lcc_mean;
	private float mcc_mean;
	private float hcc_mean;
	
	private float pmin;
	private float pmax;
	private float pmean;
	private float pmedian;
	
	private float spp;
	
	
	/**
	 * Sets only time, temperature and wind. Cloud and precipitation values stay 0.
	 */
	protected WeatherDataForTime(String validTime, float t,  float wd, float ws, float gust) {
		this.validTime = validTime;
		this.t = t;
		this.wd = wd;
		this.ws = ws;
		this.gust = gust;
	}
	
	/**
	 * Leaves validTime null and wind and temperature at 0.
	 */
	protected WeatherDataForTime( float tstm, float tcc, float pcat, float spp, float pmean) {
		this.tstm = tstm;
		this.tcc_mean = tcc;
		this.pcat = pcat;
		this.spp = spp;
		this.pmean = pmean;
	}
	
	/**
	 *  complete data constructor
	 */
	public WeatherDataForTime (String validTime, float t, float wd, float ws, float gust, float tstm, float tcc, float pcat, float spp, float pmean) {
		this.validTime = validTime;
		this.t = t;
		this.wd = wd;
		this.ws = ws;
		this.gust = gust;
		this.tstm = tstm;
		this.tcc_mean = tcc;
		this.pcat = pcat;
		this.spp = spp;
		this.pmean = pmean; 
	}

	public WeatherDataForTime() {

	}

	public float getTcc_mean() {
		return tcc_mean;
	}
	
	public float getLcc_mean() {
		return lcc_mean;
	}
	public float getMcc_mean() {
		return mcc_mean;
	}
	
	public float getHcc_mean() {
		return hcc_mean;
	}
	
	
	public float getPmin() {
		return pmin;
	}
	
	public float getPmax() {
		return pmax;
	}
	public float getPmean() {
		return pmean;
	}
	

	public float getPmedian() {
		return pmedian;
	}
	
	public float getSpp() {
		return spp;
	}

	
	/**
	 * validTime is parsed again on every call.
	 */
	public Date getDateUTC() {
		return DateUtils.parseIsoDate(validTime);
	}
	
	public Date getDateLocalTime() {
		return DateUtils.toDefaultZone(DateUtils.parseIsoDate(validTime));
	}

	public String getValidTime() {
		return validTime;
	}
	
	public float getT() {
		return t;
	}
	
	public float getMsl() {
		return msl;
	}
	public float getVis() {
		return vis;
	}

	public float getWd() {
		return wd;
	}
	
	public float getWs() {
		return ws;
	}
	
	public float getR() {
		return r;
	}
	
	public float getTstm() {
		return tstm;
	}
	
	/**
	 * Returns the same value as getTstm. It is compared against 50 as a percentage.
	 */
	public float getTstmPercent() {
		return tstm;
	}

	public float getGust() {
		return gust;
	}
	
	public float getPcat() {
		return pcat;	
	}
	
	
	/**
	 * Returns true if mean total cloud cover is less than 0.5.
	 * @return true if clear sky.
	 */
	public boolean isClearSky() {
		// Only 0 <= tcc < 0.5 counts as clear. A tcc from 0.5 up to 1, or between 5 and 6, matches
		// none of the dry cloud checks. Example: tcc 5.5 with pcat 0 is neither rather nor partly
		// cloudy.
		return getTcc_mean() >= 0 && getTcc_mean() < 0.5 ;
	}

	/**
	 * Returns true if no precipitation and mean total cloud cover is between 1 and 5.
	 * @return true if rather cloudy.
	 */
	public boolean isRatherCloudy() {
		// pcat 0 means dry. tcc 1 to 5 inclusive counts here.
		return getPcat() == 0 && (getTcc_mean() >= 1 && getTcc_mean() <=5);
	}

	/**
	 * Returns true if no precipitation and mean total cloud cover is between 6 and 7.
	 * @return true if partly cloudy.
	 */
	public boolean isPartlyCloudy() {
		return getPcat() == 0 && (getTcc_mean() >= 6 && getTcc_mean() <=7);
	}

	/**
	 * Returns true if no precipitation and mean total cloud cover is more than 7.
	 * @return true if cloudy.
	 */
	public boolean isCloudy() {
		return getPcat() == 0 && getTcc_mean() > 7;
	}

	/**
	 * Returns true if thunder probability is more than 50 and mean total cloud cover is less than 8.
	 * @return true if thundershowers.
	 */
	public boolean isThunderShowers() {
		// Splits on tcc 8 here and 7 in isThunderStorm. For tcc between 7 and 8 both return true.
		return getTstmPercent() > 50 && getTcc_mean() < 8;
	}
	
	/**
	 * Returns true if thunder probability is more than 50 and mean total cloud cover is more than 7.
	 * @return true if thunderstorm.
	 */
	public boolean isThunderStorm() {
		return getTstmPercent() > 50 && getTcc_mean() > 7;	
	}

	/**
	 * Returns true if showers.
	 * @return true if showers.
	 */
	public boolean isShowers() {
		// pcat 4 or 6 counts as showers, and only with some cloud cover.
		return (getPcat() == 4 || getPcat() == 6) && getTcc_mean() > 0;
	}

	/**
	 * Returns true if rain
	 * @return true if rain.
	 */
	public boolean isRain() {
		// pcat 3 or 5 counts as rain, and only with some cloud cover.
		return (getPcat() == 3 || getPcat() == 5) && getTcc_mean() > 0;
	}

	/**
	 * Returns true if heavy rain: rain with a mean precipitation above 4 mm/h.
	 * @return true if heavy rain
	 */
	public boolean isHeavyRain() {
		return (getPcat() == 3 || getPcat() == 5) && getTcc_mean() > 0 && getPmean() > 4;
	}


	
	/**
	 * Returns true if sleet.
	 * @return true if sleet.
	 */
	public boolean isSleet() {
		// pcat 2 is sleet. pcat 1 in isSnow is snow.
		return getPcat() == 2 && getTcc_mean() > 0;
	}

	/**
	 * Returns true if snow.
	 * @return true if snow.
	 */
	public boolean isSnow() {
		return getPcat() == 1 && getTcc_mean() > 0;

	}
	
	/**
	 * Returns true if sun is up, else night.
	 * @return true if sun is up, else night.
	 */
	public boolean isSunUp() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(getDateLocalTime());

		int hour = calendar.get(Calendar.HOUR_OF_DAY);       

		// Hours 6 through 22 count as day, so 22:59 is day and 05:59 is night.
		return hour >= 6 && hour <= 22;
	}
	
}
