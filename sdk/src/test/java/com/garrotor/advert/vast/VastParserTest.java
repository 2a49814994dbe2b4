package com.garrotor.advert.vast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class VastParserTest {

    private static final String INLINE = "<VAST version=\"2.0\"><Ad id=\"a1\"><InLine><AdSystem version=\"1\">local</AdSystem>"
            + "<AdTitle>t</AdTitle><Error>http://h/error?c=[ERRORCODE]</Error><Impression id=\"i\">http://h/imp</Impression>"
            + "<Creatives><Creative id=\"c1\"><Linear><Duration>00:00:04.500</Duration>"
            + "<TrackingEvents><Tracking event=\"start\">http://h/start</Tracking><Tracking event=\"exitFullscreen\">http://h/x</Tracking></TrackingEvents>"
            + "<VideoClicks><ClickThrough>http://h/landing</ClickThrough><ClickTracking id=\"k\">http://h/click</ClickTracking></VideoClicks>"
            + "<MediaFiles><MediaFile delivery=\"progressive\" type=\"video/mp4\" bitrate=\"500\" width=\"640\" height=\"360\" scalable=\"0\">"
            + "<![CDATA[http://h/media.mp4]]></MediaFile></MediaFiles></Linear></Creative></Creatives>"
            + "<Extensions><Extension type=\"x\"><Value a=\"1\">v</Value></Extension></Extensions></InLine></Ad></VAST>";

    private static VastDocument parse(String xml, String... requiredInline) throws Exception {
        VastParser parser = new VastParser(Arrays.asList(requiredInline), Collections.singletonList("VASTAdTagURI"));
        return parser.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void inlineAdIsReadWithItsLinearPartsAndRequiredElementsDecideValidity() throws Exception {
        Ad ad = parse(INLINE, "MediaFile", "start").getAds().get(0);
        assertTrue(ad.isValid());
        assertFalse(ad.isWrapper());
        assertEquals("a1", ad.getId());
        assertEquals("http://h/error?c=[ERRORCODE]", ad.getError());
        assertEquals("http://h/imp", ad.getImpressions().get(0).getUri());

        Linear linear = ad.getCreatives().get(0).getLinear();
        assertEquals(4500, linear.getDuration());
        assertEquals(VastConstants.TrackingEvents.START, linear.getTrackings().get(0).getEventType());
        assertEquals(VastConstants.TrackingEvents.EXIT_FULL_SCREEN, linear.getTrackings().get(1).getEventType());
        assertEquals(0, linear.getVideoClicks().get(0).getType());
        assertEquals("http://h/click", linear.getVideoClicks().get(1).getUrl());
        MediaFile media = linear.getMediaFiles().get(0);
        assertEquals("http://h/media.mp4", media.getUrl());
        assertEquals(VastConstants.DeliveryTypes.PROGRESSIVE, media.getDeliveryType());
        assertEquals(500, media.getBitrate());
        assertTrue(media.isFixedSize());
        assertEquals("<Value a=\"1\" >v</Value>", ad.getExtensions().get(0));

        // a required tracking event the creative lacks makes the ad invalid
        assertFalse(parse(INLINE, "MediaFile", "complete").getAds().get(0).isValid());
    }

    @Test
    public void wrapperNeedsItsAdTagUriAndANonVastRootGivesNoDocument() throws Exception {
        Ad wrapper = parse("<VAST version=\"3.0\"><Ad><Wrapper><VASTAdTagURI>http://h/next</VASTAdTagURI>"
                + "<Impression>http://h/w</Impression></Wrapper></Ad></VAST>").getAds().get(0);
        assertTrue(wrapper.isWrapper());
        assertTrue(wrapper.isValid());
        assertEquals("http://h/next", ((Wrapper) wrapper).getAdTagUri());

        assertFalse(parse("<VAST version=\"3.0\"><Ad><Wrapper><Impression>http://h/w</Impression></Wrapper></Ad></VAST>")
                .getAds().get(0).isValid());
        assertNull(parse("<html><body>not vast</body></html>"));
    }
}
