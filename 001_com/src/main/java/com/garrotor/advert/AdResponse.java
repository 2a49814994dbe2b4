package com.garrotor.advert;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.garrotor.advert.internal.AdUtils;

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
