package com.garrotor.advert;

import com.garrotor.advert.internal.AdLog;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Represents an actual ad, as returned by the AdCel service.
 *
 */
public class Ad {
    private URL bannerImageUrl;
    private URL clickthroughUrl;
    private String leadInText;
    private String alternateText;
    private URL trackingUrl;
    private String rawResponse;
    private boolean useRawResponseFlag;

    /**
     * Get the URL pointing to the creative image for the add from the response
     * @return the bannerImageUrl
     */
    public URL getBannerImageUrl() {
        return bannerImageUrl;
    }

    /**
     * @param bannerImageUrl the bannerImageUrl to set
     */
    public void setBannerImageUrl(URL bannerImageUrl) {
        this.bannerImageUrl = bannerImageUrl;
    }

    /**
     * Get the the clickthrough URL for the ad from the response
     * @return the clickthroughUrl
     */
    public URL getClickthroughUrl() {
        return clickthroughUrl;
    }

    /**
     * @param clickthroughUrl the clickthroughUrl to set
     */
    public void setClickthroughUrl(URL clickthroughUrl) {
        this.clickthroughUrl = clickthroughUrl;
    }

    /**
     * Get the lead-in text for the ad from the response
     * @return the leadInText
     */
    public String getLeadInText() {
        return leadInText;
    }

    /**
     * @param leadInText the leadInText to set
     */
    public void setLeadInText(String leadInText) {
        this.leadInText = leadInText;
    }

    /**
     * Get the alternate ("alt") text for the ad's image from the response
     * @return the alternateText
     */
    public String getAlternateText() {
        return alternateText;
    }

    /**
     * @param alternateText the alternateText to set
     */
    public void setAlternateText(String alternateText) {
        this.alternateText = alternateText;
    }

    /**
     * Get the URL for the tracking pixel for the ad from the response
     * @return the trackingUrl
     */
    public URL getTrackingUrl() {
        return trackingUrl;
    }

    /**
     * @param trackingUrl the trackingUrl to set
     */
    public void setTrackingUrl(URL trackingUrl) {
        this.trackingUrl = trackingUrl;
    }

    /**
     * @return the raw server response
     */
    public String getRawResponse() {
        return rawResponse;
    }

    /**
     * @param rawResponse the raw server response to set
     */
    public void setRawResponse(String rawResponse) {
        this.rawResponse = rawResponse;
    }

    /**
     *
     * @return the flag of using raw server response
     */
    public boolean useRawResponse() {
        return this.useRawResponseFlag;
    }

    /**
     * @param useRawResponse the flag of using raw server response to set
     */
    public void setUseRawResponse(boolean useRawResponse) {
        this.useRawResponseFlag = useRawResponse;
    }

    /**
     * Field that stores Adcel XML response stream in this Ad
     */
    private String adcellXmlResponse;

    /**
     * Gets Adcell Xml response string.
     * @return Adcell Xml response string or null if it was not saved.
     */
    public String getAdcellXmlResponse() {
        return adcellXmlResponse;
    }

    /**
     * Saves Adcell Xml response in a String and returns a new stream over the saved text.
     * @param adCellXmlResponse Adcell Xml response in {@link InputStream}, closed afterwards
     * @return a new {@link InputStream} over the saved response
     * @throws IOException if saving Adcell Xml response to String failed
     */
    public InputStream saveAdcellXmlResponse(final InputStream adCellXmlResponse) throws IOException {
        // Reads the whole stream line by line and ends every line, including the last, with
        // "\r\n". For example, "a\nb" is saved as "a\r\nb\r\n". Decoding and re-encoding both use
        // the platform default charset. The input stream is always closed. If reading fails, the
        // saved field keeps its previous value.
        try {
        final BufferedReader reader = new BufferedReader(
                new InputStreamReader(adCellXmlResponse));
            final StringBuilder out = new StringBuilder();
            String line = reader.readLine();
            while (line != null) {
                out.append(line).append("\r\n");
                line = reader.readLine();
            }
            adcellXmlResponse = out.toString();
            // The input stream is consumed at this point, so callers must parse the returned copy
            // instead.
            return new ByteArrayInputStream(out.toString().getBytes());
        } finally {
            adCellXmlResponse.close();
        }
    }

    /**
     * Returns null for a null or empty string, and also for a malformed URL, which is only logged.
     * It never throws.
     */
    private URL parseUrl(final String urlString) {
        URL returnUrl = null;

        try {
            returnUrl = (urlString == null) || (urlString.length() == 0) ? null : new URL(urlString);
        } catch (final MalformedURLException e) {
            AdLog.debug("Malformed URL", e);
        }

        return returnUrl;
    }

    /**
     * The parser must be positioned on the <ad> start tag, or require throws. The loop ends at the
     * first </ad> end tag. Each recognised child is consumed by nextText. Other elements are
     * walked through event by event. A field whose element is absent keeps its prior value.
     */
    void parseAd(final XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, "ad");
        while ((parser.next() != XmlPullParser.END_TAG) || !parser.getName().equals("ad")) {
            final int eventType = parser.getEventType();
            String name;
            if (eventType == XmlPullParser.START_TAG) {
                name = parser.getName();
                if ("image_url".equals(name)) {
                    setBannerImageUrl(parseUrl(parser.nextText()));
                } else if ("image_alt".equals(name)) {
                    setAlternateText(parser.nextText());
                } else if ("tracking_image_url".equals(name)) {
                    setTrackingUrl(parseUrl(parser.nextText()));
                } else if ("leadin".equals(name)) {
                    setLeadInText(parser.nextText());
                } else if ("url".equals(name)) {
                    setClickthroughUrl(parseUrl(parser.nextText()));
                } else if ("response".equals(name)) {
                    setRawResponse(parser.nextText());
                } else if ("useRawResponse".equals(name)) {
                    // Boolean.valueOf gives true only for "true", ignoring case. Any other text,
                    // including empty, gives false.
                    setUseRawResponse(Boolean.valueOf(parser.nextText()));
                }
            }
        }
    }

}
