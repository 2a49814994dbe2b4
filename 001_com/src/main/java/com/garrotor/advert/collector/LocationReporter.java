package com.garrotor.advert.collector;

/**
 * The one a reverse geocoding works for: while it is alive the address is looked up and reported.
 */
interface LocationReporter {
}
