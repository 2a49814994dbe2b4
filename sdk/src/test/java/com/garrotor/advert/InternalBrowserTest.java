package com.garrotor.advert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * The in-app browser as a click opens it: the page is loaded, back and forward follow the history
 * and close ends it; a URL that is not one is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class InternalBrowserTest {

    @Test
    public void theBrowserLoadsTheUrlGoesBackAndForwardAndCloses() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        assertFalse(InternalBrowserActivity.open(host, "not a url"));
        assertNull(shadowOf(host).getNextStartedActivity());

        assertTrue(InternalBrowserActivity.open(host, "https://127.0.0.1/offer"));
        Intent intent = shadowOf(host).getNextStartedActivity();
        InternalBrowserActivity browser = Robolectric.buildActivity(InternalBrowserActivity.class, intent).setup().get();
        WebView page = browser.findViewById(R.id.verveInternalBrowserWebView);
        ShadowWebView web = shadowOf(page);
        assertEquals("https://127.0.0.1/offer", web.getLastLoadedUrl());
        assertFalse(browser.findViewById(R.id.bottomControlsBack).isEnabled());

        web.pushEntryToHistory("https://127.0.0.1/offer");
        web.pushEntryToHistory("https://127.0.0.1/details");
        web.getWebViewClient().onPageFinished(page, "https://127.0.0.1/details");
        assertTrue(browser.findViewById(R.id.bottomControlsBack).isEnabled());
        assertFalse(browser.findViewById(R.id.bottomControlsForward).isEnabled());

        browser.findViewById(R.id.bottomControlsBack).performClick();
        web.getWebViewClient().onPageFinished(page, "https://127.0.0.1/offer");
        assertEquals(1, web.getGoBackInvocations());
        assertTrue(browser.findViewById(R.id.bottomControlsForward).isEnabled());
        browser.findViewById(R.id.bottomControlsForward).performClick();
        assertEquals(1, web.getGoForwardInvocations());

        browser.findViewById(R.id.bottomControlsClose).performClick();
        assertTrue(browser.isFinishing());
    }
}
