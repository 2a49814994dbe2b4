/*
 * Turns parsed VAST ads into playable VideoAd objects and picks the media file to play.
 * buildVideoAd copies the id and impressions, and through findLinear also the click, tracking,
 * error and extension URLs. For non-wrapper ads it then calls selectMediaFile, which filters files
 * by screen size, delivery type, a media type whitelist and a network-dependent bitrate cap, then
 * keeps the best one. The remaining helpers join strings, format times, check supported durations
 * and start a request through VastRequester.
 */
package com.garrotor.advert.vast;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.garrotor.advert.VerveLog;
import com.garrotor.advert.config.ConfigSet;
import com.garrotor.advert.config.CellularNetworkConfig;
import com.garrotor.advert.config.MaxBitrateConfig;
import com.garrotor.advert.config.NetworkBitrateConfig;
import com.garrotor.advert.internal.AdUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class VastUtils {

    /**
     * Returns the first creative's Linear that is non-null and, when needs is true, has at least
     * one media file. Returns null when none qualify or the ad has no creatives.
     */
    @Nullable
    @VisibleForTesting
    static Linear findLinear(Ad ad, boolean needs) {
        List<Creative> creatives = ad.getCreatives();
        Linear linear = null;

        if (creatives != null) {
            for (Creative creative : creatives) {
                linear = creative.getLinear();

                if (linear != null && (!needs || (linear.getMediaFiles() != null && !linear.getMediaFiles().isEmpty()))) {
                    break;
                }

                // Clearing here keeps a rejected Linear from being returned once the loop runs
                // out.
                linear = null;
            }
        }

        return linear;
    }

    /**
     * Joins with commas and no spaces: [a, b, c] gives "a,b,c", and an empty list gives "".
     */
    public static String join(List<String> list) {
        StringBuilder sb = new StringBuilder();
        int size = list.size();
        for (int i = 0; i < size; i++) {
            sb.append(list.get(i));
            if (i < size - 1) {
                sb.append(",");
            }
        }
        return sb.toString();
    }

    @VisibleForTesting
    @NonNull
    static VideoAd buildVideoAd(@NonNull Context context, @Nullable VideoAd videoAd, @NonNull Ad ad) {
        // A passed-in VideoAd is filled further rather than replaced: the id is overwritten, but
        // the URL lists are added to.
        if (videoAd == null) {
            videoAd = new VideoAd();
        }

        videoAd.setId(ad.getId());
        videoAd.addBaseUriIds(ad.getImpressions());

        // Wrapper ads accept a Linear without media files, so their click and tracking URLs are
        // still collected. Only a non-wrapper ad must have files.
        Linear linear = findLinear(ad, !ad.isWrapper());
        if (linear != null) {
            videoAd.addNotifyUrl(ad.getError());
            videoAd.addClicks(linear.getVideoClicks());
            videoAd.addTrackings(linear.getTrackings());
            videoAd.addExtraUrls(ad.getExtensions());

            // selectMediaFile reads the Linear back from videoAd, so setLinear must come first.
            if (!ad.isWrapper()) {
                videoAd.setLinear(linear);
                MediaFile mediaFile = selectMediaFile(context, videoAd);

                if (mediaFile != null) {
                    videoAd.setMediaFile(mediaFile);
                }
            }
        }

        return videoAd;
    }

    /**
     * Returns null when the Linear has no files, when the connection type is not -1, 1 or 2, or
     * when every file is filtered out. Only the last case fires video event 403. Requires videoAd
     * to already hold a Linear.
     */
    @VisibleForTesting
    @Nullable
    static MediaFile selectMediaFile(@NonNull Context context, @NonNull VideoAd videoAd) {
        ConfigSet configSet = ConfigProvider.getConfig();

        Linear linear = videoAd.getLinear();

        if (linear.getMediaFiles() == null || linear.getMediaFiles().isEmpty()) {
            return null;
        }

        ArrayList<MediaFile> res = new ArrayList<>();

        // res holds the same MediaFile objects as the Linear, so the resizing below changes the
        // Linear's files too.
        res.addAll(linear.getMediaFiles());

        int minScreenSize = 30;
        int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
        int screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
        boolean isScreenLandscape = screenWidth > screenHeight;

        // adapt size of video
        for (MediaFile mediaFile : res) {
            if (!mediaFile.isScalable()) {
                continue;
            }

            int width = mediaFile.getWidth();
            int height = mediaFile.getHeight();

            // Only scalable files with both sides positive and one side under 30 px are resized;
            // they keep their aspect ratio and take the screen's longer side. On a landscape
            // 1920x1080 screen a 20x10 file becomes 1920x960, and on a portrait 1080x1920 screen a
            // 16x9 file becomes 3413x1920.
            if ((width < minScreenSize || height < minScreenSize) && width > 0 && height > 0) {
                if (isScreenLandscape) {
                    mediaFile.setWidth(screenWidth);
                    mediaFile.setHeight(screenWidth * height / width);
                } else {
                    mediaFile.setHeight(screenHeight);
                    mediaFile.setWidth(screenHeight * width / height);
                }
            }
        }

        // Iterates the Linear's own list while removing from the copy, so removals don't disturb
        // the loop. A file is dropped when its delivery type is not 1, when it names an API
        // framework, or when it is non-scalable and larger than the screen in either dimension.
        for (MediaFile mediaFile : linear.getMediaFiles()) {
            if (mediaFile.getDeliveryType() != 1) {
                res.remove(mediaFile);
                continue;
            }
            if (!TextUtils.isEmpty((mediaFile).getApiFramework())) {
                res.remove(mediaFile);
                continue;
            }
            if (!mediaFile.isScalable()) {
                if (mediaFile.getHeight() > screenHeight || mediaFile.getWidth() > screenWidth) {
                    res.remove(mediaFile);
                    continue;
                }
            }

            // Types -1 and 2 use the video config with a per-tier cap, and type 1 uses the upload
            // config's single cap. Any other type ends the whole selection with null.
            switch (AdUtils.getConnectionType(context)) {
                case -1:
                case 2: {
                    NetworkBitrateConfig config = configSet.getVideo();
                    List<String> whiteList = config.getMediaTypes();

                    // The media type must match a whitelist entry, ignoring case, so an empty
                    // whitelist rejects every file.
                    boolean forbidden;
                    {
                        forbidden = true;
                        for (String string : whiteList) {
                            if (mediaFile.getType().equalsIgnoreCase(string)) {
                                forbidden = false;
                                break;
                            }
                        }
                    }

                    int maxBitrate;
                    switch (getConnectionTier(context)) {
                        case 0: {
                            maxBitrate = config.getMaxBitrateSlow2g();
                            break;
                        }
                        case 1: {
                            maxBitrate = config.getMaxBitrate2g();
                            break;
                        }
                        case 2: {
                            maxBitrate = config.getMaxBitrateSlow3g();
                            break;
                        }
                        case 3: {
                            maxBitrate = config.getMaxBitrate3g();
                            break;
                        }
                        case 4: {
                            maxBitrate = config.getMaxBitrate4g();
                            break;
                        }
                        case 5: {
                            // A cap of 0 disables the bitrate check below, so tier 5 has no limit.
                            // An unmatched network (-1) uses the 3G cap.
                            maxBitrate = 0;
                            break;
                        }
                        case -1: {
                            maxBitrate = config.getMaxBitrate3g();
                            break;
                        }
                        default: {
                            return null;
                        }
                    }

                    // A zero cap read from config also means no bitrate limit.
                    if (forbidden || (maxBitrate != 0 && mediaFile.getBitrate() > maxBitrate)) {
                        res.remove(mediaFile);
                    }
                    break;
                }
                case 1: {
                    MaxBitrateConfig config = configSet.getUpload();
                    List<String> whiteList = config.getMediaTypes();
                    int maxBitrate = config.getMaxBitrate();

                    boolean forbidden;
                    {
                        forbidden = true;
                        for (String string : whiteList) {
                            if (mediaFile.getType().equalsIgnoreCase(string)) {
                                forbidden = false;
                                break;
                            }
                        }
                    }

                    if (forbidden || (maxBitrate != 0 && mediaFile.getBitrate() > maxBitrate)) {
                        res.remove(mediaFile);
                    }
                    break;
                }
                default: {
                    return null;
                }
            }
        }

        if (!res.isEmpty()) {
            // Sorting ascends by bitrate and then by area, so the last element has the highest
            // bitrate and is the largest among equal bitrates. With 500 kbps, 800 kbps at 640x360
            // and 800 kbps at 1280x720, the 1280x720 file wins.
            Collections.sort(res, new MediaFileComparator());
            return res.get(res.size() - 1);
        } else {
            UrlPinger.fireVideoEvent(videoAd, 403);
        }

        return null;
    }

    /**
     * Tiers are checked from 0 through 5, and the first list containing the network label wins, so
     * a label listed in both tier 1 and tier 3 gives 1. Returns -1 when no non-null list contains
     * it.
     */
    private static int getConnectionTier(@NonNull Context context) {
        CellularNetworkConfig filterConfig = ConfigProvider.getConfig().getFilter();
        String networkType = AdUtils.getCellularNetworkType(context).getLabel();

        if (filterConfig.getTier0Networks() != null && filterConfig.getTier0Networks().contains(networkType)) {
            return 0;
        } else if (filterConfig.getTier1Networks() != null && filterConfig.getTier1Networks().contains(networkType)) {
            return 1;
        } else if (filterConfig.getTier2Networks() != null && filterConfig.getTier2Networks().contains(networkType)) {
            return 2;
        } else if (filterConfig.getTier3Networks() != null && filterConfig.getTier3Networks().contains(networkType)) {
            return 3;
        } else if (filterConfig.getTier4Networks() != null && filterConfig.getTier4Networks().contains(networkType)) {
            return 4;
        } else if (filterConfig.getTier5Networks() != null && filterConfig.getTier5Networks().contains(networkType)) {
            return 5;
        }

        return -1;
    }


    public static void requestAd(@NonNull Context context, @NonNull VideoAdRequest adRequest, @Nullable Boolean allowAutoPlay, @Nullable Boolean allowAudioOnStart, @NonNull VastRequestListener listener) {
        VastRequester vastRequester = new VastRequester();
        vastRequester.requestAd(context, adRequest, allowAutoPlay, allowAudioOnStart, listener);
    }

    private final static class MediaFileComparator implements Comparator {

        /**
         * Negative when lhs has the lower bitrate, or the same bitrate and a smaller
         * width-times-height area.
         */
        public int compareFiles(MediaFile lhs, MediaFile rhs) {
            if (lhs.getBitrate() == rhs.getBitrate()) {
                return lhs.getWidth() * lhs.getHeight() - rhs.getWidth() * rhs.getHeight();
            } else {
                return lhs.getBitrate() - rhs.getBitrate();
            }
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareFiles((MediaFile) lhs, (MediaFile) rhs);
        }
    }

    /**
     * Splits milliseconds into hh:mm:ss.mmm, taking minutes after removing whole hours. For
     * example, 3723004 gives hours 1, minutes 62 - 60 = 2, seconds 3 and milliseconds 4, so
     * "01:02:03.004".
     */
    static String formatTime(long mills){
        int hours = (int) mills / (60 * 1000 * 60);
        int minutes = (int) (mills / (60 * 1000) - hours * 60);
        int seconds = (int) (mills / 1000) % 60;
        int milliseconds = (int) (mills % 1000);
        return String.format(Locale.US, "%02d:%02d:%02d.%03d", hours, minutes, seconds, milliseconds);
    }


    public static boolean isDurationSupported(int duration) {
        // Uses the SDK's stored context and otherwise follows the two-argument form.
        return isDurationSupported(AdUtils.getSdkContext(), duration);
    }

    /**
     * True only when a context is given and the configured durations contain the value, so a null
     * context gives false. Every false result logs a warning.
     */
    public static boolean isDurationSupported(@Nullable Context context, int duration) {
        boolean isSupported = false;

        if (context != null) {
            ConfigSet configSet = ConfigProvider.getConfig();
            isSupported = configSet.getSupportedDurations().getDurations().contains(duration);
        }

        if (!isSupported) {
            VerveLog.warn("The provided duration \"" + duration + "\" is not supported by the Ad SDK.");
        }

        return isSupported;
    }
}
