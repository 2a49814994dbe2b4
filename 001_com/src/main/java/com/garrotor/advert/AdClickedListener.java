package com.garrotor.advert;

import android.net.Uri;

/**
 * Asked first when the user clicks an ad.
 */
public interface AdClickedListener {

    /**
     * @param ad    the ad that was clicked, may be null
     * @param adUri the URI the click leads to
     * @return true if the click was handled here and the SDK must not open the URI
     */
    boolean onAdClicked(Ad ad, Uri adUri);
}
