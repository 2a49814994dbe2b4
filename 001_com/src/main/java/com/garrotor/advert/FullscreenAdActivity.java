package com.garrotor.advert;

/**
 * The opaque, full-screen variant of {@link AdActivity}: it hosts the same delegates and is what
 * {@link AdActivity#createIntent} starts when the content is not inline. Its theme is set in the
 * manifest.
 */
public class FullscreenAdActivity extends AdActivity {
}
