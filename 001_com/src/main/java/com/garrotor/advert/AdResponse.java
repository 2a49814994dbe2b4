package com.garrotor.advert;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.garrotor.advert.internal.AdLog;
import com.garrotor.advert.internal.AdUtils;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

/**
 * Holds the result of one ad request: the parsed Ad, if there is one, and the tracking parameters
 * handed over through AdTrackListener.
 */
public class AdResponse implements AdTrackListener {
	
	private Ad ad;
	private Map<String, String> adTrackParams;
	
	void parse(URLConnection connection) throws IOException, XmlPullParserException {
		// getContentLength returns -1 when the length is unknown. Only an explicit zero skips
		// parsing; -1 still reads the stream.
		long contentLength = connection.getContentLength();
		
		if (contentLength == 0) {
			// An empty response carries no ad
			return;
		}
		
		XmlPullParser parser = Xml.newPullParser();
		
		InputStream stream = AdUtils.wrapStream("Parsing ad response win len:" + contentLength, connection.getInputStream());
		
		Ad ad = new Ad();
		
		// The parser reads the stream returned by ad.saveAdcellXmlResponse, not the connection
		// stream directly.
		parser.setInput(ad.saveAdcellXmlResponse(stream), null);
						
		// Skips events until the first "ad" start tag. Reaching the end of the document first
		// leaves ad null, so isEmpty() stays true.
		for (int event = parser.next(); 
	    		!(event == XmlPullParser.START_TAG && ("ad".equals(parser.getName()))); 
	    		event = parser.next()) {
	    	if(XmlPullParser.END_DOCUMENT == event){
	    		return;
	    	}
		}
		
		ad.parseAd(parser);
		// Set only after parseAd returns. If parsing throws, ad stays null.
		setAd(ad);
	}
	
	/**
	 * Parse the ad response of a connection, as {@link #parse(URLConnection)}.
	 */
	void parseAdResponse(URLConnection connection) throws IOException, XmlPullParserException {
		parse(connection);
	}

	/**
	 * Parse ad response
	 * @param response
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	void parseResponse(HttpResponse response) throws IOException, XmlPullParserException {
		// A response with zero content length returns early and leaves ad null, so isEmpty() is
		// true. An unknown length (-1) is still parsed.
		HttpEntity entity = response.getEntity();
		long length = entity.getContentLength();
		if (length == 0) {
			AdLog.debug("Got empty ad response");
			return;
		}

		XmlPullParser parser = Xml.newPullParser();
		InputStream is = AdLog.wrapStream("Parsing ad response win len:" + length, entity.getContent());
		final Ad ad = new Ad();

		// The parser reads the stream returned here, not the original entity stream.
		InputStream xmlResponse = ad.saveAdcellXmlResponse(is);

		parser.setInput(xmlResponse, null);
		int eventType = parser.next();
		// Skip ahead to the "ad" start tag
		while (eventType != XmlPullParser.START_TAG || !"ad".equals(parser.getName())) {
			// If the document ends without an "ad" element, no ad is stored.
			if (eventType == XmlPullParser.END_DOCUMENT) {
				AdLog.debug("Got invalid ad response");
				return;
			}
			eventType = parser.next();
		}

		ad.parseAd(parser);
		// The ad is stored only after parseAd returns, so a parse exception leaves the response
		// empty.
		setAd(ad);
	}

	private void setAd(Ad ad) {
		this.ad = ad;
	}
	
	
	/**
	 * Get this response Ad element, if any. If an ad was received and parsed, this value 
	 * will be set.
	 * 
	 * @return This response Ad
	 */
	public Ad getAd() {
		return ad;
	}
	
	/**
	 * 
	 * @return true if no ad was parsed from this response and false otherwise
	 */
	public boolean isEmpty() {
		return ad == null;
	}

	@Override
	public void setAdTrackParams(Map<String, String> adTrackParams) {
		this.adTrackParams = adTrackParams;
		
	}

	public Map<String, String> getAdTrackParams() {
		return adTrackParams;
	}
}
