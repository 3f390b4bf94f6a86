/*
 * Holds a forecast for one position as a list of timed entries, identified by a random or supplied
 * UUID. Equality and hash code depend on that id alone, so two objects with identical data but
 * different ids are unequal. Its creation time drives isStale, which the cache uses to age copies,
 * while getStartIndex and getSize locate the slice of entries from a given moment onward.
 */
package se.belbevio.boatweather.data;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Weather data for given coordinates.
 */
public class WeatherData{
	
	/**
	 * Set when either constructor builds the object, not taken from the forecast's reference time.
	 */
	private final Date creationTime = new Date();
	
	private String lat;
	private String lon;
	private String referenceTime;
	private List<WeatherDataForTime> timeseries;
	
	private boolean hasGust;
	
	private UUID id;
	
	public WeatherData() {
		id = UUID.randomUUID();
	}
	
	
	public WeatherData(UUID id, String lat, String lon, String referenceTime, List<WeatherDataForTime> timeseries, boolean hasGust) {
		this.id  = id;
		this.lat = lat;
		this.lon = lon;
		this.referenceTime = referenceTime;
		this.timeseries = timeseries;
		this.hasGust = hasGust;
	}
	
	public boolean isStale(int maxMinutes) {
		Calendar currentTime = Calendar.getInstance();
		Calendar created = Calendar.getInstance();
		created.setTime(creationTime);
		long diff = (currentTime.getTimeInMillis() - created.getTimeInMillis()); 
		// Counts whole minutes, truncated: 30 minutes 59 seconds counts as 30, which is not stale
		// for a limit of 30.
		long diffMinutes = diff / (60 * 1000);
		return diffMinutes > maxMinutes;
	}
	
	public String getLat(){
		return lat;
	}
	public String getLon(){
		return lon;
	}
	public String getReferenceTime(){
		return referenceTime;
	}
	public List<WeatherDataForTime> getTimeSeries(){
		return timeseries;
	}
	
	public UUID getId() {
		return id;
	}
	
	public boolean hasId(UUID otherId) {
		return id.equals(otherId);
	}
		
	/**
	 * Assumes the entries are in ascending time order. It returns the entry just before the first
	 * one later than date; for example, entries at 10:00, 11:00 and 12:00 with a date of 11:30
	 * give index 1.
	 */
	public int getStartIndex(Date date) {
		int index = 0;
		for (WeatherDataForTime data : timeseries) {
			Date time = data.getDateUTC();
			if (time.after(date)) {
				// If the very first entry is already later than date, index 0 is returned rather
				// than -1.
				if (index > 0) {
					index--;
				}
				return index;
			}
			index++;
		}
		throw new RuntimeException("Error in calculating dates, no data found with time after the given time. " + date.toString());
	}
	
	@Override
	public String toString() {
		return "WeatherData [lat=" + lat + ", lon=" + lon
				+ ", referenceTime=" + referenceTime + ", timeSeries="
				+ timeseries + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		WeatherData other = (WeatherData) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}

	/**
	 * Counts the entries from getStartIndex to the end; for example, 3 entries starting from index
	 * 1 give 2.
	 */
	public int getSize(Date start) {
		// Throws like getStartIndex when no entry lies after start.
		return Math.max(0, timeseries.size() - getStartIndex(start));				
	}
	
	public boolean hasGust() {
		return hasGust;
	}

}
