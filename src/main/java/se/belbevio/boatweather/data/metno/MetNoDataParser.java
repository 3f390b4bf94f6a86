/*
 * Parses a met.no locationforecast XML document into a WeatherData. It walks every time element in
 * document order and keeps only those whose from and to attributes are equal. Each kept snapshot
 * becomes one WeatherDataForTime, built from its location's temperature, wind and cloudiness. It
 * also carries a precipitation category and a thunder value taken from the symbol id of the time
 * element right after it. The reference time comes from the first model element, and the position
 * comes from the last snapshot read.
 */
package se.belbevio.boatweather.data.metno;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import se.belbevio.boatweather.data.WeatherData;
import se.belbevio.boatweather.data.WeatherDataForTime;

public class MetNoDataParser {
    /**
     * Passed to WeatherData; false here because the gust slot is filled from the wind speed, while
     * the SMHI service passes true.
     */
    private static final boolean hasGust = false;

    public static WeatherData parseMetNoXML(InputStream stream) throws IOException, ParserConfigurationException, SAXException {
        List<WeatherDataForTime> timeSeries = new ArrayList<WeatherDataForTime>();

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            // Refuse DOCTYPE declarations so no external entities are resolved.
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException ignore) {
            // Feature not supported by this parser; at least do not expand entity references.
            dbf.setExpandEntityReferences(false);
        }
        DocumentBuilder db = dbf.newDocumentBuilder();
        Document dom = db.parse(stream);

        NodeList allTimesNodes = dom.getElementsByTagName("time");
        // Every snapshot overwrites these, so the returned position is the last snapshot's; they
        // stay "0" when there is no snapshot.
        String lng = "0";
        String lat = "0";

        // getElementsByTagName lists all descendant time elements in document order, which the
        // lookahead at i+1 relies on.
        for(int i=0; i<allTimesNodes.getLength(); i++) {
            Element timeElement = (Element)allTimesNodes.item(i);
            final String from = timeElement.getAttribute("from");
            // Only the snapshots (from equals to) are needed, the others are for predictions...
            if(from != null && from.equals(timeElement.getAttribute("to"))) {
                final Element location = (Element)timeElement.getElementsByTagName("location").item(0);
                lng = location.getAttribute("longitude");
                lat = location.getAttribute("latitude");
                final NodeList childNodes = location.getChildNodes();

                // These defaults stay when a child element is absent, and they parse to 0.
                String temperature = "0";
                String windDirDeg = "0";
                String windSpeedMps = "0";
                String cloudiness = "0";

                // Only direct element children of location are examined, and tag names are
                // compared ignoring case; a repeated tag overwrites the earlier value.
                for(int j =0; j<childNodes.getLength(); j++){
                    final Node child = childNodes.item(j);
                    if(child.getNodeType() == Node.ELEMENT_NODE) {
                        final Element childElement = (Element) child;
                        if ("temperature".equalsIgnoreCase(childElement.getTagName())) {
                            temperature = childElement.getAttribute("value");
                        } else if ("windDirection".equalsIgnoreCase(childElement.getTagName())) {
                            windDirDeg = childElement.getAttribute("deg");
                        } else if ("windSpeed".equalsIgnoreCase(childElement.getTagName())) {
                            windSpeedMps = childElement.getAttribute("mps");
                        } else if ("cloudiness".equalsIgnoreCase(childElement.getTagName())) {
                            cloudiness = childElement.getAttribute("percent");
                        }
                    }
                }

                // The symbol comes from the time element that follows the snapshot, not from the
                // snapshot itself.
                final Element nextTimeElement = (Element)allTimesNodes.item(i+1);
                final String symbol = getSymbol(nextTimeElement);

                final float pcat = getCategoryOfPrecipitation(symbol, nextTimeElement);
                final float spp = getThunderStormProbability(symbol, nextTimeElement);

                // Float.parseFloat throws NumberFormatException on non-numeric attribute text,
                // which aborts the whole parse.
                final float TEMP = Float.parseFloat(temperature);
                final float WDIR = Float.parseFloat(windDirDeg);
                final float WSPEED = Float.parseFloat(windSpeedMps);
                final float GUST = Float.parseFloat(windSpeedMps);
                // Percent cloud cover is scaled to the range 0 to 8, for example 50 / 12.5 = 4 and
                // 100 / 12.5 = 8.
                final float TCC = Float.parseFloat(cloudiness)/12.5f;

                // The thunder value goes in the slot the SMHI service fills with tstm, and the two
                // trailing slots stay 0.
                WeatherDataForTime wd = new WeatherDataForTime(from, TEMP, WDIR, WSPEED, GUST, spp, TCC, pcat, 0, 0);
                timeSeries.add(wd);
            }
        }

        final String referenceTime = getReferenceTime(dom);
        // A fresh random UUID identifies each parsed result.
        return new WeatherData(UUID.randomUUID(), lat, lng, referenceTime, timeSeries, hasGust);
    }

    private static String getReferenceTime(Document dom) {
        final Element modelElement = (Element)dom.getElementsByTagName("model").item(0);
        // Reads the from attribute of the first model element in document order.
        return modelElement.getAttribute("from");
    }

    /**
     * Returns 8 when the symbol id contains "Thunder", compared case-sensitively, and 0 otherwise;
     * the node argument is not read.
     */
    private static float getThunderStormProbability(String symbol, Node nextTimeElement) {
        return symbol.contains("Thunder") ?
                8f : 0f;
    }

    /**
     * Takes the id attribute of the first symbol under the first location of the given time
     * element.
     */
    private static String getSymbol(Element nextTimeElement) {
        final Element location = (Element)nextTimeElement.getElementsByTagName("location").item(0);
        final Element symbol = (Element)location.getElementsByTagName("symbol").item(0);
        return symbol.getAttribute("id");
    }

    // Maps the weather symbol to a numeric precipitation category.
    private static float getCategoryOfPrecipitation(String symbol, Node nextTimeElement) {
        // The checks run top to bottom as case-sensitive substring matches, so an id containing
        // both Snow and Rain yields 1, and one with Rain and Drizzle yields 3; an id matching none
        // yields 0.
        return symbol.contains("Snow") ?
                1f :
                symbol.contains("Rain") ?
                3f :
                symbol.contains("Drizzle") ?
                4f :
                symbol.contains("HeavySleet") ?
                5f :
                symbol.contains("LightSleet") ?
                6f :
                symbol.contains("Sleet") ? // Matches LightSleet and HeavySleet as well,
                        // but the above checks should already have caught that.
                2f :
                0f;
    }

}
