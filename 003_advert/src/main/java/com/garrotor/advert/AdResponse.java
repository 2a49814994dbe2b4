package com.garrotor.advert;

import android.util.Xml;

import com.garrotor.advert.internal.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds at most one Ad parsed from the server's XML, plus the tracking parameters set from
 * outside.
 */
public class AdResponse implements IAdTrackParams {
	private Ad ad;

    private Map<String,String> adTrackParams;

	void parseAdResponse(URLConnection conn) throws IOException, XmlPullParserException {
        long connectionLength = conn.getContentLength();
        // Only a length of exactly 0 counts as empty. An unknown length (-1) is still parsed.
        if (connectionLength == 0) {
        	Logger.logDebug("Got empty ad response");
    		
    		return;
    	}

		XmlPullParser xpp = Xml.newPullParser();
        
		InputStream in = Logger.debugDump("Parsing ad response win len:" + connectionLength, conn.getInputStream());
		
		Ad newAd = new Ad();
		// Parsing reads from the stream returned here, not from the original input stream.
		InputStream in2 = newAd.saveAdcellXmlResponse(in);
		
        xpp.setInput(in2, null /* inputEncoding*/);
		
		int eventType = xpp.next();

		// Skips everything until the first <ad> start tag. Reaching the end of the document leaves
		// the response empty.
		while (eventType != XmlPullParser.START_TAG || !"ad".equals(xpp.getName())) {
			if (eventType == XmlPullParser.END_DOCUMENT) {
				Logger.logDebug("Got invalid ad response");
				
				return;
			}
			
			// For now we just call next to skip all the other tags
			eventType = xpp.next();
		}
		
		// When we are here, we pointing to <ad>
		newAd.parse(xpp);
        
        // The ad is stored only after parsing finishes, so a parse exception leaves the previous
        // value, which is null for a new response.
        setAd(newAd);
    }
	
	private void setAd(Ad ad) {
		this.ad = ad;
	}
	
	/**
	 * Get the ad in response
	 * @return An ad or null if no ad is in this response
	 */
	public Ad getAd() {
		return ad;
	}
	
	/**
	 * Checks whether there is an ad inside this response
	 */
	public boolean isEmpty() {
		return ad == null; 
	}

    /**
     * Sets ad tracking parameters.
     * @param adTrackParams Ad tracking parameters
     */
    @Override
    public void setAdTrackParams(Map<String, String> adTrackParams) {
        this.adTrackParams = adTrackParams;
    }

    /**
     * Gets ad tracking parameters.
     * @return Ad tracking parameters
     */
    @Override
    public Map<String, String> getAdTrackParams() {
        return adTrackParams;
    }
}
