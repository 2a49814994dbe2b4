package com.garrotor.advert.resources;

/**
 * HTML ad templates.
 */
class AdHtmlTemplates
{
    /**
     * HTML template in case the raw HTML must be rendered in a WebView.
     */
    protected static String RAW_HTML_ =
        "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">\r\n" +
        "<html>\r\n" +
        "<head>\r\n" +
        "<meta http-equiv=\"Pragma\" content=\"no-cache\">\r\n" +
        "<meta name=\"viewport\" id=\"vPort\" content=\"width=device-width, height=###HEIGHT###\">\r\n" +
        "<style type=\"text/css\">\r\n" +
        "	body { margin: 0px; padding: 0px; max-height: ###HEIGHT###px; overflow: hidden; background-color: transparent; }\r\n" +
        "	div#adwrapper { margin: 0px; padding: 0px; max-height: ###HEIGHT###px; overflow: hidden; }\r\n" +
        "</style>\r\n" +
        "<script type=\"text/javascript\">\r\n" +
        "function expandListener(state) {\r\n" +
        "	var wrapper = document.getElementById(\"adwrapper\");\r\n" +
        "	if (state == \"expanded\" || state == \"resized\") {\r\n" +
        "		wrapper.style.maxHeight = \"99999px\";\r\n" +
        "		wrapper.style.overflow = \"visible\";\r\n" +
        "		document.body.style.maxHeight = \"99999px\";\r\n" +
        "		document.getElementById(\"vPort\").setAttribute('content', 'width=device-width, height=device-height');\r\n" +
        "	} else {\r\n" +
        "		wrapper.style.maxHeight = \"###HEIGHT###px\";\r\n" +
        "		wrapper.style.overflow = \"hidden\";\r\n" +
        "		document.body.style.maxHeight = \"###HEIGHT###px\";\r\n" +
        "		document.getElementById(\"vPort\").setAttribute('content', 'width=device-width, height=###HEIGHT###');\r\n" +
        "	}\r\n" +
        "}\r\n" + 
        "\r\n" +
        "if (mraid != undefined) {\r\n" +
        "	if (mraid.getState() != \"loading\") {\r\n" +
        "		expandListener(mraid.getState());\r\n" +
        "	} else {\r\n" +
        "		mraid.addEventListener('stateChange', expandListener);	\r\n" +
        "	}\r\n" +
        "}\r\n" +
        "</script>\r\n" +
        "</head>\r\n" +
        "<body>\r\n" +
        "<div align=\"center\" id=\"adwrapper\">###RAW###</div>\r\n" +
        "</body>\r\n" +
        "</html>";

    /**
     * HTML template in case photo and text must be rendered in a WebView.
     */
    protected static String REGULAR_HTML_ =
        "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">\r\n" +
        "<html>\r\n" +
        "<head>\r\n" +
        "<meta http-equiv=\"Pragma\" content=\"no-cache\">\r\n" +
        "<meta name=\"viewport\" content=\"width=device-width, height=###HEIGHT###\">\r\n" +
        "<style type=\"text/css\">\r\n" +
        "	body { margin: 0px; padding: 0px; max-height: ###HEIGHT###px !important; overflow: hidden; background-color: transparent; }\r\n" +
        "	div.adwrapper { margin: 0px; padding: 0px; max-height: ###HEIGHT###px !important; overflow: hidden; }\r\n" +
        "	img.center { margin: 0px auto; display: block; }\r\n" +
        "</style>\r\n" +
        "</head>\r\n" +
        "<body>\r\n" +
        "<div align=\"center\" class=\"adwrapper\">\r\n" +
        "	<a href=\"http://showadd\"><img src=\"###PHOTO###\" alt=\"###TEXT###\" class=\"center\"></a>\r\n" +
        "</div>\r\n" +
        "</body>\r\n" +
        "</html>";
    
    /**
     * HTML template in case photo, text and tracker image must be rendered in a WebView.
     */
    protected static String TRACKING_AD_HTML_ =
        "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">\r\n" +
        "<html>\r\n" +
        "<head>\r\n" +
        "<meta http-equiv=\"Pragma\" content=\"no-cache\">\r\n" +
        "<meta name=\"viewport\" content=\"width=device-width, height=###HEIGHT###\">\r\n" +
        "<style type=\"text/css\">\r\n" +
        "	body { margin: 0px; padding: 0px; max-height: ###HEIGHT###px !important; overflow: hidden; background-color: transparent; }\r\n" +
        "	div.adwrapper { margin: 0px; padding: 0px; max-height: ###HEIGHT###px !important; overflow: hidden; }\r\n" +
        "	img.center { margin: 0px auto; display: block; }\r\n" +
        "</style>\r\n" +
        "</head>\r\n" +
        "<body>\r\n" +
        "<div align=\"center\" class=\"adwrapper\">\r\n" +
        "	<a href=\"http://showadd\"><img src=\"###PHOTO###\" alt=\"###TEXT###\" class=\"center\"></a>\r\n" +
        "	<div style=\"display: none\"><img src=\"###TRACKING###\"></div>\r\n" +
        "</div>\r\n" +
        "</body>\r\n" +
        "</html>";

    
    /**
     * Fullscreen HTML template in case the raw HTML must be rendered in a WebView.
     */
    protected static String FULLSCREEN_RAW_HTML_ =
        "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">\r\n" +
        "<html>\r\n" +
        "<head>\r\n" +
        "<meta http-equiv=\"Pragma\" content=\"no-cache\">\r\n" +
        "<meta name=\"viewport\" content=\"width=device-width, height=device-height\">\r\n" +
        "<style type=\"text/css\">\r\n" +
        "	body { margin: 0px; padding: 0px; overflow: hidden; background-color: transparent; }\r\n" +
        "</style>\r\n" +
        "</head>\r\n" +
        "<body>\r\n" +
        "<div align=\"center\">\r\n" +
        "###RAW###\r\n" +
        "</div>\r\n" +
        "</body>\r\n" +
        "</html>";
}
