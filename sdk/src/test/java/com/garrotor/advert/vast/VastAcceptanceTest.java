package com.garrotor.advert.vast;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garrotor.advert.VerveAdSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

/**
 * The rules an ad must meet to be taken for a request: a media file of a requested type, one of
 * the requested delivery, a duration within the requested ones, and skippability as requested.
 */
@RunWith(RobolectricTestRunner.class)
public class VastAcceptanceTest {

    private static VideoAd ad(String duration, String skipOffset, String... mediaFiles) throws Exception {
        StringBuilder xml = new StringBuilder("<VAST version=\"2.0\"><Ad><InLine><Creatives><Creative><Linear")
                .append(skipOffset != null ? " skipoffset=\"" + skipOffset + "\"" : "")
                .append("><Duration>").append(duration).append("</Duration><MediaFiles>");
        for (String mediaFile : mediaFiles) {
            xml.append(mediaFile);
        }
        xml.append("</MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>");
        VastParser parser = new VastParser(Collections.singletonList("MediaFile"), null);
        Ad ad = parser.parse(new ByteArrayInputStream(xml.toString().getBytes(StandardCharsets.UTF_8))).getAds().get(0);
        return VastUtils.buildVideoAd(RuntimeEnvironment.getApplication(), null, ad);
    }

    private static String media(String delivery, String type) {
        return "<MediaFile delivery=\"" + delivery + "\" type=\"" + type + "\" width=\"640\" height=\"360\">http://h/m</MediaFile>";
    }

    private static boolean rejected(VideoAd ad, VideoAdRequest request) {
        VastRequestTask task = new VastRequestTask(RuntimeEnvironment.getApplication(), new VastRequestTask.RequestOverrides(), null);
        return task.isAdRejected(ad, request);
    }

    @Test
    public void anAdNeedsAFileOfARequestedTypeAndOneOfTheRequestedDelivery() throws Exception {
        VideoAdRequest mp4 = new VideoAdRequest();
        mp4.addVideoMimeType(VastConstants.MimeTypes.MIME_TYPE_MP4);

        assertFalse(rejected(ad("00:00:15", null, media("progressive", "video/mp4")), mp4));
        assertTrue(rejected(ad("00:00:15", null, media("progressive", "video/3gpp")), mp4));
        assertTrue(rejected(ad("00:00:15", null, media("streaming", "video/mp4")), mp4));
        // the type and the delivery may come from two files
        assertFalse(rejected(ad("00:00:15", null, media("streaming", "video/mp4"), media("progressive", "video/3gpp")), mp4));
    }

    @Test
    public void theDurationMustFitTheRequestAndSkippabilityMustMatchIt() throws Exception {
        // durations are checked against the config of a started SDK
        VerveAdSDK.initialize(RuntimeEnvironment.getApplication(), "videohost");
        VideoAdRequest fifteen = new VideoAdRequest();
        fifteen.setDuration(15);
        VideoAdRequest upToThirty = new VideoAdRequest();
        upToThirty.setMaxDuration(30);

        assertFalse(rejected(ad("00:00:15", null, media("progressive", "video/mp4")), fifteen));
        assertTrue(rejected(ad("00:00:15.200", null, media("progressive", "video/mp4")), fifteen));
        assertFalse(rejected(ad("00:00:15", null, media("progressive", "video/mp4")), upToThirty));
        assertTrue(rejected(ad("00:00:31", null, media("progressive", "video/mp4")), upToThirty));
        assertTrue(rejected(ad("00:00:15", "00:00:05", media("progressive", "video/mp4")), upToThirty));
    }
}
