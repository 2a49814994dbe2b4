/*
 * Chooses an index in an HTML string at which the content can be split near a requested percentage
 * of its length. computeSplitIndex searches windows around the target, widened from 10 to 50
 * percent, for a closing paragraph, then an opening paragraph, then the nearer edge of a table,
 * then a line break, then a space, and otherwise falls back to the target itself. findBreakPoint
 * then moves that index past the end tag of any element it falls inside.
 */
package com.garrotor.advert;

import androidx.annotation.NonNull;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An object to help splitting html content.
 */
class ContentSplitter {
    private final String html;

    /**
     * Element helper class to define the offset position (start/length)
     */
    private static class Span {
        public final int start;
        public final int length;
        /**
         * end is exclusive, and length equals end minus start.
         */
        private final int end;

        Span(int a, int b) {
            start = a;
            end = b;
            length = b - a;
        }
    }

    ContentSplitter(String source) {
        html = source;
    }

    /**
     * Helper method to find the breakpoint index for the content's html
     * It finds the closest node ending position
     *
     * @param percent the wanted split position, in percent of the content length
     * @return the split index, or -1 if the content is too short
     */
    int findBreakPoint(int percent) {
        // Content under 250 characters is never split, and the -1 passes through every nextTagEnd
        // call unchanged.
        if (html.length() < 250) {
            return -1;
        }

        int idx = computeSplitIndex(percent);
        idx = nextTagEnd("<a", "</a>", idx);
        idx = nextTagEnd("<img", "</img>", idx);
        idx = nextTagEnd("<img", ">", idx);
        idx = nextTagEnd("<blockquote", "</blockquote>", idx);
        idx = nextTagEnd("<script", "</script>", idx);
        idx = nextTagEnd("<video", "</video>", idx);
        idx = nextTagEnd("<p", "</p>", idx);
        idx = nextTagEnd("<script", "</script>", idx);
        idx = nextTagEnd("<div", "</div>", idx);
        return idx;
    }

    private int computeSplitIndex(int percent) {
        int totalLength = html.length();
        if (totalLength < 10 || percent < 5) {
            return 0;
        } else if (percent > 95) {
            return totalLength;
        } else {
            Span match;
            // The narrow window is tried first, so a match near the target is preferred over one
            // found only in a wider window.
            for (int width = 10; width <= 50; width += 10) {
                match = findPattern(sliceRange(percent, width), "<[/]p>");
                if (match != null) {
                    return match.start + match.length;
                }
            }
            for (int width = 10; width <= 50; width += 10) {
                match = findPattern(sliceRange(percent, width), "<p");
                if (match != null) {
                    return match.start;
                }
            }
            // This search spans the whole content, and because the pattern's dot does not match
            // line breaks, only a table written on one line matches; the split goes to whichever
            // table edge is nearer the target.
            match = findPattern(new Span(0, totalLength), "<table.*<[/]table>");
            if (match != null) {
                Span basePoint = sliceRange(percent, 0);
                int mode1 = Math.abs(basePoint.start - match.start);
                int mode2 = Math.abs(basePoint.start - match.end);
                return mode1 < mode2 ? match.start : match.end;
            }
            for (int width = 10; width <= 50; width += 10) {
                match = findPattern(sliceRange(percent, width), "<br\\s*[/]?>");
                if (match != null) {
                    return match.start + match.length;
                }
            }
            for (int width = 10; width <= 50; width += 10) {
                match = findPattern(sliceRange(percent, width), " ");
                if (match != null) {
                    return match.start + match.length;
                }
            }
            return sliceRange(percent, 0).start;
        }
    }

    private int nextTagEnd(String openTag, String endTag, int startIndex) {
        if (startIndex == -1) {
            return startIndex;
        }
        int i = html.indexOf(openTag, startIndex);
        int j = html.indexOf(endTag, startIndex);
        // An end tag before the next opening tag, or with no opening tag left, means the index
        // lies inside that element, so it moves just past the end tag. For example, with the index
        // inside <p>text</p><p>, the first </p> comes before the next <p>, so the index lands
        // right after it.
        if (j != -1 && (j < i || i == -1)) {
            startIndex = j + endTag.length();
        }
        return startIndex;
    }

    @NonNull
    private Span sliceRange(int percent, int width) {
        // For 1000 characters, percent 40 and width 20: start is 40 - 10 = 30 percent, giving the
        // span 300 to 500; width 0 gives the single point 400.
        width = Math.min(100, Math.max(0, width));
        int start = percent - width / 2;
        start = Math.min(100, Math.max(0, start));
        int totalLength = html.length();
        int result = (int) ((float) totalLength * start / 100f);
        int length = (int) ((float) totalLength * width / 100f);
        // The end is clamped so the matcher region stays inside the content.
        return new Span(Math.min(result, totalLength), Math.min(totalLength, result + length));
    }

    private Span findPattern(Span slice, String pattern) {
        // Matching is case-insensitive and confined to the span's region, so only matches lying
        // wholly inside the window count.
        Pattern r = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
        Matcher m = r.matcher(html);
        m.region(slice.start, slice.end);
        if (m.find()) {
            return new Span(m.start(), m.end());
        }
        return null;
    }
}
