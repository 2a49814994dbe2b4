package com.garrotor.advert;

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
 * Represents a particular ad provided in response to an ad request
 * 
 */
public class Ad {

	/**
	 * Every field stays null or false until parseAd or a setter fills it; an absent tag leaves its
	 * field unset.
	 */
	private URL bannerImageUrl;
	private URL clickthroughUrl;

	private String leadInText;
	private String alternateText;

	private URL trackingUrl;

	private String rawResponse;
	private boolean useRawResponse;

	/**
	 * Set by both saveAdcellXmlResponse and saveAdCellXmlResponse, whose names differ only in
	 * case.
	 */
	private String adcellXmlResponse;

	public URL getBannerImageUrl() {
		return bannerImageUrl;
	}

	public void setBannerImageUrl(URL bannerImageUrl) {
		this.bannerImageUrl = bannerImageUrl;
	}

	public URL getClickthroughUrl() {
		return clickthroughUrl;
	}

	public void setClickthroughUrl(URL clickthroughUrl) {
		this.clickthroughUrl = clickthroughUrl;
	}

	public String getLeadInText() {
		return leadInText;
	}

	public void setLeadInText(String leadInText) {
		this.leadInText = leadInText;
	}

	public String getAlternateText() {
		return alternateText;
	}

	public void setAlternateText(String alternateText) {
		this.alternateText = alternateText;
	}

	public URL getTrackingUrl() {
		return trackingUrl;
	}

	public void setTrackingUrl(URL trackingUrl) {
		this.trackingUrl = trackingUrl;
	}

	public String getRawResponse() {
		return rawResponse;
	}

	public void setRawResponse(String rawResponse) {
		this.rawResponse = rawResponse;
	}

	public boolean useRawResponse() {
		return useRawResponse;
	}

	public void setUseRawResponse(boolean useRawResponse) {
		this.useRawResponse = useRawResponse;
	}

	public String getAdcellXmlResponse() {
		return adcellXmlResponse;
	}

	/**
	 * Reads the whole stream as UTF-8, stores the text and returns a new stream over the same
	 * text, since the input is consumed and closed here.
	 */
	public InputStream saveAdcellXmlResponse(InputStream is) throws IOException {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			StringBuilder sb = new StringBuilder();
			String line = reader.readLine();
			while (line != null) {
				// Every line, the last one included, ends with CRLF, so the copy can differ from
				// the input: "a\nb" becomes "a\r\nb\r\n".
				sb.append(line).append("\r\n");
				line = reader.readLine();
			}
			adcellXmlResponse = sb.toString();
			return new ByteArrayInputStream(sb.toString().getBytes("UTF-8"));
		} finally {
			// the original stream is always closed; callers read the returned copy
			is.close();
		}
	}

	/**
	 * Saves the AdCell XML response for future use.
	 * 
	 * @param theResponse The raw AdCell response string.
	 */
	public void saveAdCellXmlResponse(String theResponse) {
		adcellXmlResponse = theResponse;
	}

	private URL parseUrl(String urlString) {
		// a null, empty or malformed string yields null
		URL theUrl;
		try {
			if (urlString == null || urlString.length() == 0) {
				theUrl = null;
			} else {
				theUrl = new URL(urlString);
			}
		} catch (MalformedURLException e) {
			theUrl = null;
		}
		return theUrl;
	}

	/**
	 * Parses ad information from XML, assuming the parser has already been
	 * advanced to the <ad> tag.
	 *
	 * @param parser XML parser from which to read ad data.
	 * @throws org.xmlpull.v1.XmlPullParserException
	 * @throws IOException
	 */
	void parseAd(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		// Only parse data that comes below the <ad> tag.
		parser.require(XmlPullParser.START_TAG, null, "ad");

		int eventType = parser.next();
		while (!(eventType == XmlPullParser.END_TAG && parser.getName()
				.equals("ad"))) {
			if (eventType == XmlPullParser.START_TAG) {
				// nextText leaves the parser on that element's end tag, so the next() below moves
				// past it.
				String tagName = parser.getName();

				// Unlisted tags are passed over, and a repeated tag overwrites the earlier value.
				// For useRawResponse only the text "true", in any case, gives true.
				if ("image_url".equals(tagName)) {
					// Then we have a banner image URL
					setBannerImageUrl(parseUrl(parser.nextText()));
				} else if ("image_alt".equals(tagName)) {
					// Then we have a banner text alternative
					setAlternateText(parser.nextText());
				} else if ("tracking_image_url".equals(tagName)) {
					// Then we have a tracking URL
					setTrackingUrl(parseUrl(parser.nextText()));
				} else if ("leadin".equals(tagName)) {
					setLeadInText(parser.nextText());
				} else if ("url".equals(tagName)) {
					// Then we have a click-through URL
					setClickthroughUrl(parseUrl(parser.nextText()));
				} else if ("response".equals(tagName)) {
					// Then we have raw HTML as a response
					setRawResponse(parser.nextText());
				} else if ("useRawResponse".equals(tagName)) {
					// Then we should use the raw HTML response to display
					// the ad
					setUseRawResponse(Boolean.valueOf(parser.nextText()));
				}
			}
			eventType = parser.next();
		}
	}
}
