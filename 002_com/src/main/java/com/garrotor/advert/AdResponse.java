/*
 * Parses an HTTP ad response body as XML into a single Ad, which getAd and isEmpty then expose.
 * parseResponse must run before either getter; ad stays null when the body length is zero or when
 * no "ad" start tag appears before the document ends, so isEmpty then reports true.
 */
package com.garrotor.advert;

import android.util.Xml;

import com.garrotor.advert.internal.AdLog;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Ad response.
 */
public class AdResponse {

    private Ad ad;

    /**
     * Parse ad response
     * @param response
     * @throws IOException
     * @throws XmlPullParserException
     */
    void parseResponse(HttpResponse response) throws IOException, XmlPullParserException {
        HttpEntity entity = response.getEntity();
        long length = entity.getContentLength();
        // Only an explicit zero length stops here; an unknown length (-1) still goes on to
        // parsing.
        if (length == 0) {
            AdLog.debug("Got empty ad response");
            return;
        }

        XmlPullParser parser = Xml.newPullParser();
        InputStream is = AdLog.wrapStream("Parsing ad response win len:" + length, entity.getContent());
        final Ad ad = new Ad();

        // The parser reads the stream returned by this call, not the original one.
        InputStream xmlResponse = ad.saveAdcellXmlResponse(is);

        parser.setInput(xmlResponse, null);
        int eventType = parser.next();
        // Skip ahead to the "ad" start tag
        while (eventType != XmlPullParser.START_TAG || !"ad".equals(parser.getName())) {
            if (eventType == XmlPullParser.END_DOCUMENT) {
                AdLog.debug("Got invalid ad response");
                return;
            }
            eventType = parser.next();
        }

        // The parser is now on the "ad" start tag; the ad is stored only if parseAd returns
        // without throwing.
        ad.parseAd(parser);
        setAd(ad);
    }

    private void setAd(Ad ad) {
        this.ad = ad;
    }


    /**
     * Returns current Ad response
     * @return ads
     */
    public Ad getAd() {
        return ad;
    }

    /**
     * Returns true if the response holds no ad
     * @return
     */
    public boolean isEmpty() {
        return this.ad == null;
    }
}
