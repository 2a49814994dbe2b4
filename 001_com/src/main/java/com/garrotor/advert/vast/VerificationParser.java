/*
 * Reads AdVerifications XML fragments and collects tracker values for one vendor. Each fragment is
 * parsed on its own: parseVerifications keeps the Verification elements whose vendor attribute
 * matches, and parseViewableImpressions looks up each blockedUrls entry as a key inside every
 * ViewableImpression id. Unwanted elements are skipped whole, so each level sees only its direct
 * children and stops at its parent's end tag. The constructor's vendor key sets up an optional
 * query-parameter comparison.
 */
package com.garrotor.advert.vast;

import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * A parser for accessing content within the AdVerifications tags
 */

class VerificationParser {
    private XmlPullParserFactory parserFactory;
    private String vendorName;

    private String queryKey;
    private String queryValue;
    private String fallbackUrl;
    private boolean useQueryCheck = false;
    private List<String> collectedUrls = new ArrayList<>();

    /**
     * vendorKey is read as "key/value". "k/v" sets both parts and turns the query check on, while
     * "k" alone or "/v" leaves one part empty and the check off. Parts after a second slash are
     * ignored.
     */
    VerificationParser(@NonNull String vendorName, @NonNull String vendorKey)
            throws XmlPullParserException {
        parserFactory = XmlPullParserFactory.newInstance();
        this.vendorName = vendorName;
        if (!TextUtils.isEmpty(vendorKey)) {
            //key/value

            String[] vkSet = vendorKey.split("/");
            if (vkSet.length >= 1) {
                queryKey = vkSet[0];
            }
            if (vkSet.length >= 2) {
                queryValue = vkSet[1];
            }

            if (!TextUtils.isEmpty(queryKey) && !TextUtils.isEmpty(queryValue)) {
                useQueryCheck = true;
            }
        }
    }

    @NonNull
    List<String> getCollectedUrls() {
        return collectedUrls;
    }

    /**
     * Access AdVerifications tags for any URLs that match [MOAT], check supplied
     * verification xml nodes and return URLs that are associated with the configured vendor
     */
    @NonNull
    List<String> extractUrls(@NonNull List<String> adVerificationsXmlArray,
                             @NonNull List<String> blockedUrls) {
        // Gives the same result as extractVerificationUrls, since both only delegate to
        // parseVerificationXml.
        return parseVerificationXml(adVerificationsXmlArray, blockedUrls);
    }

    /**
     * Access AdVerifications tags for any URLs that match [MOAT], check supplied
     * verification xml nodes and return URLs that are associated with the configured vendor
     */
    @NonNull
    List<String> extractVerificationUrls(@NonNull List<String> adVerificationsXmlArray,
                                         @NonNull List<String> blockedUrls) {
        return parseVerificationXml(adVerificationsXmlArray, blockedUrls);
    }

    @NonNull
    private List<String> parseVerificationXml(@NonNull List<String> adVerificationsXmlArray,
                                              @NonNull List<String> blockedUrls) {
        List<String> vendorTrackers = new ArrayList<>();

        // Each string gets a fresh parser, so a malformed fragment is logged and contributes
        // nothing while the others are still read. Results are joined in input order, and
        // duplicates across fragments are kept.
        for (String xml : adVerificationsXmlArray) {
            try {
                XmlPullParser parser = parserFactory.newPullParser();
                parser.setInput(new StringReader(xml));
                // The first next() moves from the document start to the root start tag. A root
                // other than AdVerifications is skipped whole.
                parser.next();

                if ("AdVerifications".equals(parser.getName())) {
                    vendorTrackers.addAll(parseVerifications(parser, blockedUrls));
                } else {
                    skipElement(parser);
                }
            } catch (XmlPullParserException | IOException e) {
                e.printStackTrace();
            }
        }
        return vendorTrackers;
    }

    private List<String> parseVerifications(XmlPullParser parser, List<String> blockedUrls)
            throws XmlPullParserException, IOException {
        List<String> vendorTrackers = new ArrayList<>();

        // The first END_TAG seen here closes AdVerifications, because each child has already been
        // consumed up to its own end tag by skipElement or parseViewableImpressions.
        while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
            int next = parser.next();
            if (next == XmlPullParser.END_TAG) {
                break;
            }
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if ("Verification".equals(parser.getName())) {
                String vendor = parser.getAttributeValue(null, "vendor");
                // The vendor match ignores case. A Verification without a vendor attribute gives
                // null, which never matches, so that element is skipped.
                if (vendorName.equalsIgnoreCase(vendor)) {
                    vendorTrackers.addAll(parseViewableImpressions(parser, blockedUrls));
                } else {
                    skipElement(parser);
                }
            } else {
                skipElement(parser);
            }
        }
        return vendorTrackers;
    }

    @VisibleForTesting
    @NonNull
    List<String> parseViewableImpressions(XmlPullParser parser, List<String> blockedUrls)
            throws XmlPullParserException, IOException {
        List<String> vendorTrackers = new ArrayList<>();

        while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
            int next = parser.next();
            if (next == XmlPullParser.END_TAG) {
                break;
            }
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            // The id must be read first, because readText then moves the parser to the
            // ViewableImpression end tag. The next loop step continues with the following sibling.
            if ("ViewableImpression".equals(parser.getName())) {
                String impressionsId = parser.getAttributeValue(null, "id");
                String impressionValues = readText(parser);
                boolean matchingImpression = false;

                // When the check is on, the impression text is parsed as a URI, and its queryKey
                // parameter is compared with queryValue.
                if (useQueryCheck) {
                    String queryValue = queryParam(queryKey, impressionValues);
                    matchingImpression = queryValue.equals(this.queryValue);
                }
                if (!matchingImpression && !TextUtils.isEmpty(fallbackUrl)) {
                    collectedUrls.add(fallbackUrl);
                    continue;
                }
                // A value found for any key is added only once, because contains() keeps this list
                // free of duplicates within one Verification.
                for (String url : blockedUrls) {
                    String moatUrl = impressionsId == null ? null : findMoatValue(url, impressionsId);
                    if (!TextUtils.isEmpty(moatUrl) && !vendorTrackers.contains(moatUrl)) {
                        vendorTrackers.add(moatUrl);
                    }
                }
            } else {
                skipElement(parser);
            }
        }
        return vendorTrackers;
    }

    /**
     * Must be called on a start tag. It counts nested start and end tags until the depth reaches
     * zero, leaving the parser on the matching end tag. The IllegalStateException thrown otherwise
     * is unchecked, so the catch in parseVerificationXml does not handle it.
     */
    private void skipElement(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
                default:
                    // Ignored.
                    break;
            }
        }
    }

    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        // Only text directly after the start tag is read, then trimmed. An element with no text
        // yields "" and leaves the parser already on its end tag.
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText().trim();
            parser.nextTag();
        }
        return result;
    }

    @VisibleForTesting
    @Nullable
    String findMoatValue(@NonNull String key, @NonNull String impressionId) {
        // The id is split on the literal [MOAT] marker, and a segment counts only if it is exactly
        // key=value with the whole key matching. For id "[MOAT]a=1[MOAT]b=2" and key "b", the
        // result is "2". A segment "b=2=3" splits into three parts and is passed over, and no
        // match gives null.
        String[] items = impressionId.split("\\[MOAT\\]");
        for (String keyValue : items) {
            if (keyValue.contains(key)) {
                String[] moatValues = keyValue.split("=");
                //key=value
                if (moatValues[0].equals(key) && moatValues.length == 2) {
                    return moatValues[1];
                }
            }
        }
        return null;
    }

    @VisibleForTesting
    @NonNull
    String queryParam(String key, String url) {
        // A missing or empty parameter becomes "", so the caller can call equals on the result
        // without a null check.
        String paramValue = Uri.parse(url).getQueryParameter(key);
        return TextUtils.isEmpty(paramValue) ? "" : paramValue;
    }
}
