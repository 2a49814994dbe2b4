/*
 * Parses a VAST XML stream into a VastDocument of Ad objects with a pull parser, descending
 * through VAST, Ad, InLine or Wrapper, Creatives, Creative and Linear. Each loop advances until
 * the END_TAG that closes its own element, so a handler has to leave the parser on the END_TAG of
 * the child it consumed; skipElement, readText on text-only elements and the list parsers do this.
 * Along the way an optional list of required element names is copied per ad and shrunk as matching
 * elements are found, and whatever is left decides the ad's valid flag. Unknown elements are
 * skipped whole, and bad number, boolean and duration values fall back to fixed defaults instead
 * of failing.
 */
package com.garrotor.advert.vast;

import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.garrotor.advert.VerveLog;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class VastParser {

    /**
     * Created once per instance; parse asks it for a fresh XmlPullParser on each call, so no
     * reading position is shared between calls.
     */
    private XmlPullParserFactory parserFactory;
    /**
     * Names that an InLine ad must contain; null turns off validation for InLine ads. Held by
     * reference and only read, because parseAd copies it before anything is removed.
     */
    private List<String> inLineRequiredElements;
    /**
     * Names that a Wrapper ad must contain, with the same null and copy rules as the InLine list.
     */
    private List<String> wrapperRequiredElements;

    /**
     * Throws XmlPullParserException if no pull-parser implementation can be created; the public
     * constructor runs this first.
     */
    private VastParser() throws XmlPullParserException {
        parserFactory = XmlPullParserFactory.newInstance();
    }

    /**
     * Either list may be null, in which case every ad of that kind is marked valid whatever it
     * contains.
     */
    VastParser(@Nullable List<String> inLineRequiredElements, @Nullable List<String> wrapperRequiredElements) throws XmlPullParserException {
        this();
        this.inLineRequiredElements = inLineRequiredElements;
        this.wrapperRequiredElements = wrapperRequiredElements;
    }

    /**
     * The encoding is passed explicitly as UTF-8. Returns null when the root element is not VAST.
     */
    public VastDocument parse(InputStream is) throws XmlPullParserException, IOException {
        XmlPullParser parser = parserFactory.newPullParser();
        parser.setInput(is, "UTF-8");
        return parseVast(parser);
    }

    /**
     * Only the first event after the document start is examined: if it is not a VAST start tag,
     * the method returns null and reads nothing more. Inside VAST, Ad children are collected in
     * document order and all other children are skipped. The version attribute goes to
     * VastConstants.VersionParser as is, including null when absent.
     */
    private VastDocument parseVast(XmlPullParser parser) throws XmlPullParserException, IOException {
        VastDocument vastDocument = null;
        List<Ad> ads = new ArrayList<>();

        parser.next();
        if ("VAST".equals(parser.getName())) {
            vastDocument = new VastDocument();
            vastDocument.setVersion(VastConstants.VersionParser.parseVersion(parser.getAttributeValue(null, "version")));

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG)
                    continue;
                switch (parser.getName()) {
                    case "Ad":
                        ads.add(parseAd(parser));
                        break;

                    default:
                        skipElement(parser);
                        break;
                }
            }
        }

        // Ads are attached only when a VAST root was found; a VAST root with no Ad gets an empty
        // list.
        if (vastDocument != null) {
            vastDocument.setAds(ads);
        }

        return vastDocument;
    }

    /**
     * Entered on an Ad START_TAG, whose id attribute has to be read before the parser moves. If
     * the Ad holds both InLine and Wrapper, the later one replaces the earlier ad and its required
     * list; with neither, the method returns null.
     */
    private Ad parseAd(XmlPullParser parser) throws XmlPullParserException, IOException {
        Ad ad = null;
        String id = parser.getAttributeValue(null, "id");
        List<String> missingRequiredElements = null;

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;
            switch (parser.getName()) {
                case "InLine":
                    // we copy the required element list to avoid mutating the common list
                    missingRequiredElements = inLineRequiredElements == null ? null : new ArrayList<>(inLineRequiredElements);
                    ad = parseInLine(parser, missingRequiredElements);
                    break;

                case "Wrapper":
                    // we copy the required element list to avoid mutating the common list
                    missingRequiredElements = wrapperRequiredElements == null ? null : new ArrayList<>(wrapperRequiredElements);
                    ad = parseWrapper(parser, missingRequiredElements);
                    break;

                default:
                    skipElement(parser);
                    break;
            }
        }

        // Example: with inLineRequiredElements [AdSystem, Impression] and an InLine that has a
        // non-empty AdSystem but no Impression, the copy ends as [Impression], so the ad is marked
        // invalid and the name is logged. A null required list gives a valid ad.
        if (ad != null) {
            ad.setId(id);
            ad.setValid(missingRequiredElements == null || missingRequiredElements.isEmpty());

            if (missingRequiredElements != null && !missingRequiredElements.isEmpty()) {
                VerveLog.error("VastParser, required elements missing: " + Arrays.toString(missingRequiredElements.toArray()));
            }
        }

        return ad;
    }

    /**
     * A child sets text only when its content should count for validation: non-empty trimmed text
     * removes the element's own name after the switch. Impression and Creatives leave text null
     * and do their own removal, and Extensions removes nothing.
     */
    private Ad parseInLine(XmlPullParser parser, @Nullable List<String> missingRequiredElements) throws XmlPullParserException, IOException {
        InLine inLine = new InLine();

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;
            String text = null;
            String name = parser.getName();

            switch (name) {
                case "AdSystem":
                    inLine.setAdSystem(
                            new KeyValuePair(parser.getAttributeValue(null, "version"), text = readText(parser))
                    );
                    break;

                case "AdTitle":
                    inLine.setAdTitle(text = readText(parser));
                    break;

                case "Description":
                    inLine.setDescription(text = readText(parser));
                    break;

                case "Survey":
                    inLine.setSurvey(text = readText(parser));
                    break;

                case "Error":
                    inLine.setError(text = readText(parser));
                    break;

                // The URL is not assigned to text, so an Impression counts as present even with an
                // empty URL; the name goes as soon as getImpressions reports an entry.
                case "Impression":
                    inLine.addImpression(new BaseUriId(
                            parser.getAttributeValue(null, "id"),
                            readText(parser))
                    );
                    if (inLine.getImpressions() != null && !inLine.getImpressions().isEmpty()) {
                        removeRequiredElement(name, missingRequiredElements);
                    }
                    break;

                case "Creatives":
                    // Passing the current list lets several Creatives blocks append to one list.
                    // parseCreatives may also replace the contents of missingRequiredElements with
                    // what the last Creative holding a Linear left unmatched.
                    inLine.setCreatives(parseCreatives(parser, inLine.getCreatives(), missingRequiredElements));

                    // the list can be non null but empty, the "Creatives" required element is removed in both cases
                    if (inLine.getCreatives() != null) {
                        removeRequiredElement(name, missingRequiredElements);
                        // if we have at least one Creative we remove the "Creative" required element
                        if (!inLine.getCreatives().isEmpty()) {
                            removeRequiredElement("Creative", missingRequiredElements);
                        }
                    }
                    break;

                case "Extensions":
                    inLine.setExtensions(parseExtensions(parser, inLine.getExtensions()));
                    break;

                default:
                    skipElement(parser);
                    break;
            }

            // An element whose text trims to empty, such as <AdTitle> </AdTitle>, keeps its name
            // in the list.
            if (!TextUtils.isEmpty(text)) {
                // all the text required elements in required elements list should be removed from it, after parsing, for validation success
                removeRequiredElement(name, missingRequiredElements);
            }
        }
        return inLine;
    }

    /**
     * Follows the same scheme as parseInLine for Wrapper children, with VASTAdTagURI in place of
     * the title, description and survey fields.
     */
    private Ad parseWrapper(XmlPullParser parser, @Nullable List<String> missingRequiredElements) throws XmlPullParserException, IOException {
        Wrapper wrapper = new Wrapper();

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;
            String text = null;
            String name = parser.getName();

            switch (name) {
                case "AdSystem":
                    wrapper.setAdSystem(new KeyValuePair(parser.getAttributeValue(null, "version"), text = readText(parser)));
                    break;

                case "Impression":
                    wrapper.addImpression(new BaseUriId(
                            parser.getAttributeValue(null, "id"),
                            readText(parser)));
                    if (wrapper.getImpressions() != null && !wrapper.getImpressions().isEmpty()) {
                        removeRequiredElement(name, missingRequiredElements);
                    }
                    break;

                // A non-empty tag URI removes VASTAdTagURI from the list through the shared text
                // check after the switch.
                case "VASTAdTagURI":
                    wrapper.setVastAdTagUri(text = readText(parser));
                    break;

                case "Error":
                    wrapper.setError(text = readText(parser));
                    break;

                case "Creatives":
                    // Works on the same required list as the InLine branch, so Linear children
                    // inside wrapper creatives shrink it too.
                    wrapper.setCreatives(parseCreatives(parser, wrapper.getCreatives(), missingRequiredElements));
                    // the "Creatives" required element is removed only if at least one Creative was found
                    if (wrapper.getCreatives() != null && !wrapper.getCreatives().isEmpty()) {
                        removeRequiredElement(name, missingRequiredElements);
                    }
                    break;

                case "Extensions":
                    wrapper.setExtensions(parseExtensions(parser, wrapper.getExtensions()));
                    break;

                default:
                    skipElement(parser);
                    break;
            }

            if (!TextUtils.isEmpty(text)) {
                // all the text required elements in required elements list should be removed from it, after parsing, for validation success
                removeRequiredElement(name, missingRequiredElements);
            }
        }
        return wrapper;
    }

    /**
     * missingRequiredElementsCopy is taken once on entry, so every Creative starts from the list
     * as it was before this Creatives block, not from what earlier creatives left. Example:
     * entering with [Creative, Duration, MediaFile], a first Creative whose Linear has Duration
     * ends with [Creative, MediaFile]; a second whose Linear has only MediaFile starts again from
     * all three and ends with [Creative, Duration], which then replaces the caller's list.
     */
    private List<Creative> parseCreatives(XmlPullParser parser, List<Creative> creatives, @Nullable List<String> missingRequiredElements) throws XmlPullParserException, IOException {
        creatives = creatives == null ? new ArrayList<>() : creatives;
        // we copy the required element list in order to not mutate the common list
        List<String> missingRequiredElementsCopy = missingRequiredElements != null ? new ArrayList<>(missingRequiredElements) : null;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;
            if (parser.getName().equals("Creative")) {
                // each Creative is checked against its own copy of the required elements
                List<String> creativeRequiredElements = missingRequiredElementsCopy != null ? new ArrayList<>(missingRequiredElementsCopy) : null;
                Creative creative = new Creative();
                creative.setAdId(parser.getAttributeValue(null, "AdID"));
                creative.setId(parser.getAttributeValue(null, "id"));

                while (parser.next() != XmlPullParser.END_TAG) {
                    if (parser.getEventType() != XmlPullParser.START_TAG)
                        continue;
                    switch (parser.getName()) {
                        case "Linear":
                            // Only Linear children are parsed; a Creative without one is still
                            // added to the list.
                            creative.setLinear(parseLinear(parser, creative.getLinear(), creativeRequiredElements));
                            break;

                        default:
                            skipElement(parser);
                            break;
                    }
                }

                // A Creative whose Linear is null does not touch the caller's list, so the last
                // Creative that has a Linear decides which names remain.
                creatives.add(creative);

                if (missingRequiredElements != null && creative.getLinear() != null) {
                    // we need to update our real list with last found element
                    missingRequiredElements.clear();
                    missingRequiredElements.addAll(creativeRequiredElements);
                }
            } else {
                skipElement(parser);
            }
        }
        return creatives;
    }

    /**
     * The skipoffset attribute is read while the parser still sits on the Linear START_TAG, before
     * the loop advances. Duration and AdParameters count through the text check at the end of each
     * pass; the list children remove their names themselves.
     */
    private Linear parseLinear(XmlPullParser parser, Linear linear, @Nullable List<String> missingRequiredElements) throws XmlPullParserException, IOException {
        linear = linear == null ? new Linear() : linear;
        linear.setSkipOffset(parseSkipOffset(parser.getAttributeValue(null, "skipoffset")));
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;
            String text = null;
            String name = parser.getName();
            switch (name) {

                case "Duration":
                    linear.setDuration(parseDuration(text = readText(parser)));
                    break;

                case "VideoClicks":
                    // parseVideoClicks never returns null, so VideoClicks is removed whenever the
                    // element appears, even with no click children inside.
                    linear.setVideoClicks(parseVideoClicks(parser, linear.getVideoClicks(), missingRequiredElements));
                    if (linear.getVideoClicks() != null) {
                        removeRequiredElement(name, missingRequiredElements);
                    }
                    break;

                case "MediaFiles":
                    // Replaces, rather than appends to, any earlier media file list;
                    // parseMediaFiles itself removes MediaFile when at least one was read.
                    linear.setMediaFiles(parseMediaFiles(parser, missingRequiredElements));
                    break;

                case "TrackingEvents":
                    // Individual event names, such as start or complete, are removed inside
                    // parseTrackings.
                    linear.setTrackings(parseTrackings(parser, linear.getTrackings(), missingRequiredElements));
                    // the list can be non null but empty, the "TrackingEvents" required element is removed in both cases
                    if (linear.getTrackings() != null) {
                        removeRequiredElement(name, missingRequiredElements);
                        // only if have at least one tracking event we can remove the <Tracking> element
                        if (!linear.getTrackings().isEmpty()) {
                            removeRequiredElement("Tracking", missingRequiredElements);
                        }
                    }
                    break;
                // AdParameters text is stored through setText and counts as present when
                // non-empty.
                case "AdParameters":
                    linear.setText(text = readText(parser));
                    break;

                default:
                    skipElement(parser);
                    break;
            }
            if (!TextUtils.isEmpty(text)) {
                // all the text required elements in required elements list should be removed from it, after parsing, for validation success
                removeRequiredElement(name, missingRequiredElements);
            }
        }

        return linear;
    }

    /**
     * Returns null for a missing or empty attribute. A value containing % is a percentage: "25%"
     * becomes 25, while anything left that is not an integer, such as "25.5%", becomes -1 through
     * parseInt. Otherwise it is a clock value: "00:00:05" becomes 5000 milliseconds through
     * parseDuration, and an unparsable one becomes 0.
     */
    @VisibleForTesting
    SkipOffset parseSkipOffset(String skipTimeString) {
        SkipOffset skipOffset = null;

        if (!TextUtils.isEmpty(skipTimeString)) {
            skipOffset = new SkipOffset();
            // percent
            if (skipTimeString.contains("%")) {
                skipOffset.setPercentOffset(parseInt(skipTimeString.trim().replace("%", "")));
            } else {
                skipOffset.setDurationOffset(parseDuration(skipTimeString));
            }
        }
        return skipOffset;
    }

    /**
     * Builds a new list on each call. Attributes are read before readText moves past the start
     * tag; missing or non-numeric bitrate, width and height become -1, a missing scalable becomes
     * true and a missing maintainAspectRatio false. The URL is the trimmed element text.
     */
    private List<MediaFile> parseMediaFiles(XmlPullParser parser, @Nullable List<String> missingRequiredElements) throws XmlPullParserException, IOException {
        List<MediaFile> mediaFiles = new ArrayList<>();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;
            if (parser.getName().equals("MediaFile")) {
                MediaFile mediaFile = new MediaFile();
                mediaFile.setId(parser.getAttributeValue(null, "id"));
                mediaFile.setDelivery(VastConstants.DeliveryTypes.parseDeliveryType(parser.getAttributeValue(null, "delivery")));
                mediaFile.setType(parser.getAttributeValue(null, "type"));
                mediaFile.setBitrate(parseInt(parser.getAttributeValue(null, "bitrate")));
                mediaFile.setWidth(parseInt(parser.getAttributeValue(null, "width")));
                mediaFile.setHeight(parseInt(parser.getAttributeValue(null, "height")));
                mediaFile.setScalable(parseBoolean(parser.getAttributeValue(null, "scalable"), true));
                mediaFile.setApiFramework(parser.getAttributeValue(null, "apiFramework"));
                mediaFile.setMaintainAspectRatio(parseBoolean(parser.getAttributeValue(null, "maintainAspectRatio"), false));
                mediaFile.setUrl(readText(parser));
                mediaFiles.add(mediaFile);
            } else {
                skipElement(parser);
            }
        }

        if (!mediaFiles.isEmpty()) {
            removeRequiredElement("MediaFile", missingRequiredElements);
        }

        return mediaFiles;
    }

    /**
     * ClickThrough, ClickTracking and CustomClick all become VideoClick entries in document order,
     * typed by VastConstants.ClickTypeParser. getName runs after readText, when a text-only
     * element has the parser on its END_TAG, which carries the same name. Each such element
     * removes its own name, even with an empty URL.
     */
    private List<VideoClick> parseVideoClicks(XmlPullParser parser, List<VideoClick> videoClicks, @Nullable List<String> missingRequiredElements) throws XmlPullParserException, IOException {
        videoClicks = videoClicks == null ? new ArrayList<>() : videoClicks;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;

            String name = parser.getName();
            switch (name) {
                case "ClickThrough":
                case "ClickTracking":
                case "CustomClick":
                    videoClicks.add(new VideoClick(
                            parser.getAttributeValue(null, "id"),
                            readText(parser),
                            VastConstants.ClickTypeParser.parseClickType(parser.getName())
                    ));
                    removeRequiredElement(name, missingRequiredElements);
                    break;

                default:
                    skipElement(parser);
                    break;
            }
        }

        return videoClicks;
    }

    /**
     * Removal uses the event attribute, not the element name: <Tracking event="start"> removes
     * start from the list. A Tracking without an event attribute gets a null name and removes
     * nothing.
     */
    private List<Tracking> parseTrackings(XmlPullParser parser, @Nullable List<Tracking> trackings, @Nullable List<String> missingRequiredElements) throws XmlPullParserException, IOException {
        trackings = trackings == null ? new ArrayList<>() : trackings;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;
            if ("Tracking".equals(parser.getName())) {
                String name = parser.getAttributeValue(null, "event");
                trackings.add(new Tracking(
                        name,
                        readText(parser)
                ));
                // the tracked event name is removed from the required elements
                removeRequiredElement(name, missingRequiredElements);
            } else {
                skipElement(parser);
            }
        }

        return trackings;
    }

    /**
     * Each Extension is stored as the serialized XML of its content, appended to any list from an
     * earlier Extensions block.
     */
    private List<String> parseExtensions(XmlPullParser parser, @Nullable List<String> extensions) throws XmlPullParserException, IOException {
        extensions = extensions == null ? new ArrayList<>() : extensions;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;
            if ("Extension".equals(parser.getName())) {
                extensions.add(readInnerXml(parser));
            } else {
                skipElement(parser);
            }
        }

        return extensions;
    }

    /**
     * Has to be called on a START_TAG, otherwise it throws IllegalStateException. Depth counts
     * open elements: for <a><b/></a> it goes 1, 2, 1, 0 and stops on the END_TAG of a, so the
     * caller's loop continues with the next sibling.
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
                    break;
            }
        }
    }

    /**
     * For a text-only element this returns the trimmed text and leaves the parser on the closing
     * tag. An element with no content returns an empty string, with the parser already on its
     * END_TAG.
     */
    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText().trim();
            parser.nextTag();
        }
        return result;
    }

    /**
     * Integer.parseInt throws NumberFormatException for null as well, so a missing attribute gives
     * -1 just like "abc" or "12px".
     */
    private int parseInt(String input) {
        int value = -1;
        try {
            value = Integer.parseInt(input);
        } catch (NumberFormatException ignored) {
            // invalid numbers return -1
        }

        return value;
    }

    /**
     * The format with milliseconds is chosen when the string contains a dot. Setting UTC makes the
     * parsed instant on the epoch day equal to the clock value in milliseconds: "00:01:30.250"
     * gives 90250 and "01:00:00" gives 3600000. Null, empty or unparsable input gives 0.
     */
    @VisibleForTesting
    long parseDuration(@Nullable String durationString) {
        if (!TextUtils.isEmpty(durationString)) {
            String formatString = durationString.contains(".") ? "HH:mm:ss.SSS" : "HH:mm:ss";
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(formatString, Locale.ENGLISH);
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                return simpleDateFormat.parse(durationString).getTime();
            } catch (ParseException ignored) {
                // invalid durations return 0
            }
        }
        return 0;
    }

    /**
     * For non-empty input only "1" and a case-insensitive "true" give true; "0", "yes" or "TRUE1"
     * give false. The default applies only to null or empty input.
     */
    private boolean parseBoolean(@Nullable String input, boolean defaultValue) {
        boolean value = defaultValue;
        if (!TextUtils.isEmpty(input)) {
            if (input.equals("1")) {
                value = true;
            } else {
                value = Boolean.parseBoolean(input);
            }
        }
        return value;
    }

    /**
     * Reads XML text together with start and end tags from the fed XmlPullParser until the matching end tag is encountered
     *
     * @param parser State in which XmlPullParser should be, as long as it had just read START_TAG text
     * @return XML text together with start and end tags from the fed XmlPullParser until the matching end tag is encountered
     * @throws XmlPullParserException
     * @throws IOException
     */
    private String readInnerXml(XmlPullParser parser) throws XmlPullParserException, IOException {
        StringBuilder stringBuilder = new StringBuilder();
        // Called with the parser on the outer START_TAG, which is not written, so depth starts at
        // 1 and the loop ends on the outer END_TAG. Start tags are rebuilt with each attribute
        // HTML-encoded and followed by a space, so <Ext><A x="1">hi</A></Ext> yields <A x="1"
        // >hi</A>, and text is HTML-encoded too.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.START_TAG:
                    depth++;

                    StringBuilder attributesStringBuilder = new StringBuilder();
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        attributesStringBuilder.append(parser.getAttributeName(i) + "=\"" + TextUtils.htmlEncode(parser.getAttributeValue(i)) + "\" ");
                    }

                    stringBuilder.append("<" + parser.getName() + " " + attributesStringBuilder.toString() + ">");
                    break;

                case XmlPullParser.END_TAG:
                    depth--;
                    // the closing tag of the outer element is not included
                    if (depth > 0) {
                        stringBuilder.append("</" + parser.getName() + ">");
                    }
                    break;

                default:
                    stringBuilder.append(TextUtils.htmlEncode(parser.getText()));
                    break;
            }
        }
        return stringBuilder.toString();
    }

    /**
     * List.remove drops only the first match, so a name listed twice needs two matching elements.
     * Null or empty names and null or empty lists are ignored.
     */
    private void removeRequiredElement(@Nullable String element, @Nullable List<String> requiredElement) {
        if (!TextUtils.isEmpty(element) && requiredElement != null && !requiredElement.isEmpty()) {
            requiredElement.remove(element);
        }
    }
}
