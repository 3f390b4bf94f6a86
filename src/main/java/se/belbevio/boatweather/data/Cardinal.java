/*
 * Maps a compass bearing in degrees to one of eight 45-degree sectors. Each sector includes its
 * lower bound and excludes its upper bound.
 */
package se.belbevio.boatweather.data;

public enum Cardinal {

	N(337.5f, 22.5f), 
	NE(22.5f, 67.5f), 
	E(67.5f, 112.5f), 
	SE(112.5f, 157.5f), 
	S(157.5f, 202.5f), 
	SW(202.5f, 247.5f),
	W(247.5f, 292.5f),
	NW(292.5f, 337.5f);

	private float min;
	private float max;
	
	private Cardinal(float min, float max) {
		this.min = min;
		this.max = max;
	}
	
	public static Cardinal getCardinal(float degrees) {
		// N wraps around zero, so it is tested first. Bearings of 337.5 and above, including 360
		// and more, and all bearings up to 22.5, including negatives, give N.
		if (degrees >= (Cardinal.N.min) || degrees <= (Cardinal.N.max)) {
			return N;
		}
		for (Cardinal cardinal : values()) {
			if (cardinal.max > degrees && cardinal.min <= degrees) {
				return cardinal;
			}			
		}
		throw new RuntimeException("Can't parse degrees to cardinal: "+ degrees+".");
	}
}
