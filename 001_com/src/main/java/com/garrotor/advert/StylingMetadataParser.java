/*
 * Describes the styling of an ad's Android view tree as JSON. parseStyling measures the unexpanded
 * view, and the expanded view when one is given, within the ad's size. It then walks each tree
 * recursively, turning buttons, text views, image views and linear or frame layouts into nested
 * objects with frame, background, font, alpha and visibility data. The results sit in two fields
 * that hasStyling and buildStylingMetadata read later, so parseStyling must run first. One
 * unsupported view anywhere in a tree makes that whole tree's result null.
 */
package com.garrotor.advert;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class StylingMetadataParser {

    /**
     * Results of parseStyling; null when a tree could not be parsed, and the expanded one is set
     * only when an expanded view is given.
     */
    private JSONObject unexpandedStyle;
    private JSONObject expandedStyle;

    boolean parseStyling(@NonNull View viewUnexpanded,
                      @Nullable View viewExpanded,
                      @NonNull Point adDimensions) {

        // AT_MOST specs let each view take its natural size up to the ad's bounds; frame widths
        // and heights later come from the measured sizes this pass produces.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(
                (int) adDimensions.x, View.MeasureSpec.AT_MOST);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(
                (int) adDimensions.y, View.MeasureSpec.AT_MOST);

        viewUnexpanded.measure(widthSpec, heightSpec);
        unexpandedStyle = parseView(viewUnexpanded);

        if(viewExpanded != null) {
            viewExpanded.measure(widthSpec, heightSpec);
            expandedStyle = parseView(viewExpanded);
        }

        // Success requires every supplied view to parse: with an expanded view both results must
        // be non-null, otherwise only the unexpanded one.
        if(viewExpanded != null) {
            return (unexpandedStyle != null && expandedStyle != null);
        } else {
            return unexpandedStyle != null;
        }
    }

    boolean hasStyling() {
        return unexpandedStyle != null;
    }

    /**
     * Always writes the expandedStyle key, as an empty object when nothing was parsed; a null
     * unexpandedStyle makes JSONObject.put remove that key, so the result then lacks it.
     */
    JSONObject buildStylingMetadata() {
        JSONObject metadata = new JSONObject();

        try {
            metadata.put("unexpandedStyle", unexpandedStyle);

            if(expandedStyle != null) {
                metadata.put("expandedStyle", expandedStyle);
            } else {
                metadata.put("expandedStyle", new JSONObject());
            }
        } catch (JSONException ignored) {

        }

        return metadata;
    }

    @Nullable
    private JSONObject parseView(View view) {
        JSONObject root;

        try {
            root = new JSONObject();

            // Button is tested before TextView because Button extends TextView; swapping the order
            // would report buttons as labels.
            if(view instanceof Button) {
                root.put("button", parseButton((Button) view));
            } else if(view instanceof TextView) {
                root.put("label", parseTextView((TextView) view));
            } else if(view instanceof ImageView) {
                root.put("imageView", parseImageView((ImageView) view));
            } else if(view instanceof ViewGroup &&
                    ((view instanceof LinearLayout) || (view instanceof FrameLayout))) {
                root.put("view", parseGroup((ViewGroup) view));
            } else {
                // cannot parse the supplied root view
                throw new StylingException("View of type " + view.getClass().getSimpleName() +
                        " is not supported by StylingMetadataParser");
            }
        } catch (JSONException parseError) {
            // A JSON, styling or null-pointer failure anywhere in the tree discards the whole
            // result rather than keeping a partial one.
            return null;
        } catch (StylingException parseException) {
            return null;
        } catch (NullPointerException nullError) {
            // a view attribute could not be read
            return null;
        }

        return root;
    }

    /**
     * Children are visited in index order and each is wrapped in a one-key object naming its kind,
     * e.g. {"label": {...}}; nested layouts recurse the same way, with the same
     * Button-before-TextView order.
     */
    private JSONObject parseGroup(ViewGroup group) throws JSONException, StylingException {
        JSONObject groupAttrs = groupAttributes(group);
        JSONArray groupSubViews = new JSONArray();

        for(int i = 0; i < group.getChildCount(); i++) {
            View groupChild = group.getChildAt(i);

            if(groupChild instanceof Button) {
                JSONObject rhsObject = new JSONObject();
                rhsObject.put("button", parseButton((Button) groupChild));
                groupSubViews.put(rhsObject);
            } else if(groupChild instanceof TextView){
                JSONObject rhsObject = new JSONObject();
                rhsObject.put("label", parseTextView((TextView) groupChild));
                groupSubViews.put(rhsObject);
            } else if(groupChild instanceof ImageView){
                JSONObject rhsObject = new JSONObject();
                rhsObject.put("imageView", parseImageView((ImageView) groupChild));
                groupSubViews.put(rhsObject);
            } else if( groupChild instanceof ViewGroup &&
                    ( (groupChild instanceof LinearLayout) || (groupChild instanceof FrameLayout)) ) {
                JSONObject rhsObject = new JSONObject();
                rhsObject.put("view", parseGroup((ViewGroup) groupChild));
                groupSubViews.put(rhsObject);
            } else {
                // cannot parse the supplied child view
                throw new StylingException("View of type " + groupChild.getClass().getSimpleName() +
                        " is not supported by StylingMetadataParser");
            }
        }

        // The subviews array is attached only after every child parsed, so an empty layout yields
        // an empty array.
        groupAttrs.put("subviews", groupSubViews);

        return groupAttrs;
    }

    private JSONObject groupAttributes(ViewGroup group) throws JSONException {
        JSONObject attributes = new JSONObject();
        attributes.put("frame", frameAttributes(group));

        // LinearLayout.HORIZONTAL is 0; any other orientation value is reported as vertical.
        if(group instanceof LinearLayout) {
            attributes.put("type", "LinearLayout");
            attributes.put("orientation", ((LinearLayout)group).getOrientation()==0
                    ? "horizontal" : "vertical");
        } else if(group instanceof FrameLayout) {
            attributes.put("type", "FrameLayout");
            attributes.put("orientation", "N/A");
        }

        attributes.put("background", viewBackground(group));

        return addAlphaVisibility(attributes, group);
    }

    private JSONObject parseButton(Button button) throws JSONException {
        JSONObject buttonAttrs = new JSONObject();
        buttonAttrs.put("frame", frameAttributes(button));
        buttonAttrs.put("font", textFont(button));
        buttonAttrs.put("background", viewBackground(button));
        buttonAttrs.put("subviews", new JSONArray());
        buttonAttrs.put("text", button.getText());

        return addAlphaVisibility(buttonAttrs, button);
    }

    private JSONObject parseTextView(TextView textView) throws JSONException {
        JSONObject textViewAttrs = new JSONObject();
        textViewAttrs.put("frame", frameAttributes(textView));
        textViewAttrs.put("font", textFont(textView));
        textViewAttrs.put("subviews", new JSONArray());
        textViewAttrs.put("text", textView.getText());
        textViewAttrs.put("alignment", textAlignment(textView));
        // getLineCount returns 0 when the text layout has not been built.
        textViewAttrs.put("lines", textView.getLineCount());

        return addAlphaVisibility(textViewAttrs, textView);
    }

    private JSONObject parseImageView(ImageView imageView) throws JSONException {
        JSONObject imageAttrs = new JSONObject();
        imageAttrs.put("frame",frameAttributes(imageView));
        imageAttrs.put("background", viewBackground(imageView));
        imageAttrs.put("image", imageContent(imageView));
        imageAttrs.put("subviews", new JSONArray());

        return addAlphaVisibility(imageAttrs, imageView);
    }

    /**
     * Colour and image are each "N/A" unless the background is a ColorDrawable or a
     * BitmapDrawable, so at least one of the two is always "N/A".
     */
    private JSONObject viewBackground(View view) throws JSONException {
        JSONObject backgroundObject = new JSONObject();
        backgroundObject.put("color", backgroundColor(view));
        backgroundObject.put("image", backgroundImage(view));

        return backgroundObject;
    }

    private JSONObject textFont(TextView textView) throws JSONException {
        JSONObject textFont = new JSONObject();
        textFont.put("color", colorToHex(textView.getCurrentTextColor()));
        textFont.put("style", fontStyle(textView));
        // getTextSize reports the size in pixels.
        textFont.put("size", textView.getTextSize());

        Typeface fontFace = textView.getTypeface();

        // The font table is rebuilt by reflection on every call; a typeface missing from it, or
        // any lookup failure, leaves the name "N/A".
        Map<Typeface, String> systemFonts = loadFontNames();

        String fontName = "N/A";
        if (systemFonts.containsKey(fontFace)){
            fontName = systemFonts.get(fontFace);
        }

        textFont.put("name", fontName);

        return textFont;
    }

    private JSONObject frameAttributes(View view) throws JSONException {
        JSONObject frameAttributes = new JSONObject();
        // Sizes come from the last measure pass, i.e. the one in parseStyling for root views or
        // the parent's measuring for children.
        frameAttributes.put("width", view.getMeasuredWidth());
        frameAttributes.put("height", view.getMeasuredHeight());
        frameAttributes.put("padding", paddingAttributes(view));
        frameAttributes.put("margin", marginAttributes(view));

        return addGravity(frameAttributes, view);
    }

    private JSONObject addGravity(@NonNull JSONObject frameAttributes, View view)
            throws JSONException {

        // Only LinearLayout gravity is read, from its private field; a FrameLayout is always
        // reported as top|left and any other view as N/A.
        if(view instanceof LinearLayout) {
            frameAttributes.put("gravity",
                    gravityToString(readGravityField((LinearLayout) view)));
        } else if(view instanceof FrameLayout) {
            frameAttributes.put("gravity","top|left");
        } else {
            frameAttributes.put("gravity", "N/A");
        }

        return frameAttributes;
    }

    private JSONObject paddingAttributes(View view) throws JSONException {
        JSONObject padding = new JSONObject();
        padding.put("left",view.getPaddingLeft());
        padding.put("top",view.getPaddingTop());
        padding.put("right",view.getPaddingRight());
        padding.put("bottom",view.getPaddingBottom());
        return padding;
    }

    private JSONObject marginAttributes(View view) throws JSONException {
        JSONObject margin = new JSONObject();
        ViewGroup.MarginLayoutParams marginParams =
                view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams
                        ? (ViewGroup.MarginLayoutParams) view.getLayoutParams() : null;

        // Null or non-margin layout params report all four margins as 0.
        if(marginParams != null) {
            // addInsets takes bottom before right, so the arguments follow that order; the JSON
            // keys still come out as left, top, right and bottom.
            margin = addInsets(margin,
                    marginParams.leftMargin,
                    marginParams.topMargin,
                    marginParams.bottomMargin,
                    marginParams.rightMargin);
        } else {
            margin = addInsets(margin, 0, 0, 0, 0);
        }

        return margin;
    }

    private JSONObject addAlphaVisibility(JSONObject json, View view)
            throws JSONException {

        // getAlpha is a float from 0 (transparent) to 1 (opaque).
        json.put("alpha", view.getAlpha());
        json.put("visibility", visibilityToString(view));

        return json;
    }

    private String colorToHex(int color) {
        // Masks off the alpha byte and prints six upper-case hex digits, e.g. 0x80FF8800 gives
        // "#FF8800", so transparency is not reported.
        return String.format("#%06X", (0xFFFFFF & color));
    }

    private String textAlignment(@NonNull TextView textView) {
        // getTextAlignment exists only from API 17, and older devices fall back to gravity.
        // View-start and text-start map to left and both end values to right whatever the layout
        // direction; a value not listed returns an empty string.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            switch (textView.getTextAlignment()) {
                case View.TEXT_ALIGNMENT_GRAVITY:
                    return gravityToString(textView.getGravity());
                case View.TEXT_ALIGNMENT_CENTER:
                    return "center";
                case View.TEXT_ALIGNMENT_VIEW_START:
                case View.TEXT_ALIGNMENT_TEXT_START:
                    return "left";
                case View.TEXT_ALIGNMENT_TEXT_END:
                    return "right";
                case View.TEXT_ALIGNMENT_INHERIT:
                    return "inherit";
                case View.TEXT_ALIGNMENT_VIEW_END:
                    return "right";
            }
        } else {
            return gravityToString(textView.getGravity());
        }

        return "";
    }

    private JSONObject addInsets(@NonNull JSONObject json, int left, int top, int bottom, int right)
            throws JSONException {

        json.put("left", left);
        json.put("top", top);
        json.put("right",right);
        json.put("bottom", bottom);

        return json;
    }

    @SuppressLint("RtlHardcoded")
    private String gravityToString(int gravity) {
        // Matches exact combined values only: CENTER_VERTICAL alone, for example, falls through to
        // "N/A". TOP|CENTER_HORIZONTAL reports just "top" and CENTER_VERTICAL|LEFT just "left".
        switch(gravity) {
            case Gravity.NO_GRAVITY:
                return "N/A";
            case Gravity.LEFT:
            case Gravity.START:
                return "left";
            case Gravity.RIGHT:
            case Gravity.END:
                return "right";
            case Gravity.CENTER:
                return "center";
            case Gravity.CENTER_VERTICAL | Gravity.LEFT:
            case Gravity.CENTER_VERTICAL | Gravity.START:
                return "left";
            case Gravity.CENTER_VERTICAL | Gravity.RIGHT:
            case Gravity.CENTER_VERTICAL | Gravity.END:
                return "right";
            case Gravity.TOP:
                return "top";
            case Gravity.TOP | Gravity.CENTER_HORIZONTAL:
                return "top";
            case Gravity.TOP | Gravity.LEFT:
            case Gravity.TOP | Gravity.START:
                return "top|left";
            case Gravity.TOP | Gravity.RIGHT:
            case Gravity.TOP | Gravity.END:
                return "top|right";
            case Gravity.BOTTOM:
                return "bottom";
            case Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL:
                return "bottom";
            case Gravity.BOTTOM | Gravity.LEFT:
            case Gravity.BOTTOM | Gravity.START:
                return "bottom|left";
            case Gravity.BOTTOM | Gravity.RIGHT:
            case Gravity.BOTTOM | Gravity.END:
                return "bottom|right";
        }

        return "N/A";
    }

    private String fontStyle(@NonNull TextView textView) {
        // Bold and italic together give "bold italic", neither gives "normal"; a null typeface
        // throws NullPointerException here, which parseView turns into a failed tree.
        boolean bold = textView.getTypeface().isBold(),
                oblique = textView.getTypeface().isItalic();

        if(oblique ||  bold) {
            String fontStyle = "";

            if(bold) { fontStyle = "bold"; }

            if(oblique) { fontStyle = fontStyle.isEmpty() ? "italic" : fontStyle + " italic"; }

            return fontStyle;
        } else {
            return "normal";
        }
    }

    private String visibilityToString(@NonNull View view) {
        // Any other visibility value maps to an empty string.
        switch(view.getVisibility()) {
            case View.GONE:
                return "gone";
            case View.INVISIBLE:
                return "invisible";
            case View.VISIBLE:
                return "visible";
        }

        return "";
    }

    private String encodeBitmap(@Nullable Bitmap bitmap) {
        if(bitmap != null) {
            ByteArrayOutputStream compressedPng = new ByteArrayOutputStream();
            // Compresses to JPEG at quality 75, which has no alpha channel, then Base64-encodes
            // without line breaks; a null bitmap yields "N/A".
            bitmap.compress(Bitmap.CompressFormat.JPEG, 75, compressedPng);
            return Base64.encodeToString(compressedPng.toByteArray(), Base64.NO_WRAP);
        } else {
            return "N/A";
        }
    }

    private String imageContent(@NonNull ImageView imageView) {
        try {
            // Bitmap drawables become encoded image data, colour drawables a hex colour, and
            // anything else, including no drawable at all, "N/A".
            if (imageView.getDrawable() instanceof BitmapDrawable) {
                return encodeBitmap(((BitmapDrawable) imageView.getDrawable()).getBitmap());
            } else if (imageView.getDrawable() instanceof ColorDrawable) {
                return colorToHex(((ColorDrawable) imageView.getDrawable()).getColor());
            }

            return "N/A";
        } catch (NullPointerException|ClassCastException e) {
            return "N/A";
        }
    }

    private String backgroundImage(View view) {
        Bitmap bitmap = null;

        if(view.getBackground() instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable)view.getBackground()).getBitmap();
        }

        return encodeBitmap(bitmap);
    }

    private String backgroundColor(View view) {
        // Only a ColorDrawable background yields a colour.
        if(view.getBackground() instanceof ColorDrawable) {
            ColorDrawable colorDrawable = (ColorDrawable) view.getBackground();

            if(colorDrawable != null) {
                return colorToHex(colorDrawable.getColor());
            }
        }

        return "N/A";
    }

    /**
     * Signals an unsupported view; parseView catches it and the tree's result becomes null.
     */
    private static class StylingException extends Exception {
        StylingException(String message) {
            super(message);
        }
    }

    private Map<Typeface,String> loadFontNames() {
        Map<Typeface,String> systemFonts = new HashMap<Typeface,String>();

        try {
            // Reads the platform's private name-to-typeface table by reflection and inverts it so
            // a typeface can be looked up for its name. When several names share one typeface, the
            // last one iterated wins; any failure, such as a missing or inaccessible field, leaves
            // the map empty.
            Typeface systemFontBase = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
            Field fontTable = Typeface.class.getDeclaredField("sSystemFontMap"); // retrieving
            // a hidden field

            fontTable.setAccessible(true);

            // inverting key and names
            for(Map.Entry<String, Typeface> entry : ((Map<String,
                    Typeface>) fontTable.get(systemFontBase)).entrySet()) {
                systemFonts.put(entry.getValue(), entry.getKey());
            }
        } catch(Throwable e) {
        }
        return systemFonts;
    }

    private int readGravityField(@NonNull LinearLayout layout) {
        try {
            // getDeclaredField sees only fields declared on the exact runtime class, so a
            // LinearLayout subclass does not find mGravity and falls back to NO_GRAVITY, reported
            // as "N/A".
            Field gravityField = layout.getClass().getDeclaredField("mGravity");
            gravityField.setAccessible(true);
            return (int) gravityField.get(layout);
        } catch (Throwable e) {
            return Gravity.NO_GRAVITY;
        }
    }
}
