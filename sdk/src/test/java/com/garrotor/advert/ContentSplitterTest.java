package com.garrotor.advert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ContentSplitterTest {
    @Test
    public void shortContentHasNoBreakPointAndLongContentBreaksAfterAParagraph() {
        assertEquals(-1, new ContentSplitter("<p>short</p>").findBreakPoint(50));

        StringBuilder html = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            html.append("<p>Paragraph ").append(i).append(" of the article, long enough to count.</p>");
        }
        int at = new ContentSplitter(html.toString()).findBreakPoint(50);
        assertTrue(at > 0);
        assertTrue(html.substring(0, at).endsWith("</p>"));
    }
}
