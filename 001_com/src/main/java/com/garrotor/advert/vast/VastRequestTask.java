/*
 * Loads a VAST video ad on a background thread and hands the resulting VideoAdConfig to the
 * listener on the main thread. performRequest reads the config, fills the request's media types
 * and play flags, opens the connection and calls sendRequest. sendRequest parses the response and
 * recurses into wrapper ad tags until it finds an inline ad or runs out of wrapper budget. A retry
 * count of 0 on the result marks an ad with a media file, which isAdRejected then checks against
 * the request. The error paths that stop early set the count to 1 with a message and an offset for
 * the kind of failure.
 */
package com.garrotor.advert.vast;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.garrotor.advert.AdInfoLoader;
import com.garrotor.advert.AdResponseListener;
import com.garrotor.advert.NetworkSession;
import com.garrotor.advert.R;
import com.garrotor.advert.VerveLog;
import com.garrotor.advert.VideoAdConfig;
import com.garrotor.advert.VideoConnections;
import com.garrotor.advert.collector.StatisticsStore;
import com.garrotor.advert.config.ConfigSet;
import com.garrotor.advert.config.MaxBitrateConfig;
import com.garrotor.advert.config.NetworkBitrateConfig;
import com.garrotor.advert.config.PlayerConfig;
import com.garrotor.advert.config.VastConfig;
import com.garrotor.advert.internal.AdRequestOptions;
import com.garrotor.advert.internal.AdRequestSetup;
import com.garrotor.advert.internal.AdUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.List;

class VastRequestTask extends AsyncTask<VideoAdRequest, Void, VideoAdConfig> {

    /**
     * Set to null after the first delivery, so deliverResult reports at most once.
     */
    private AdResponseListener listener;
    /**
     * When the context has been collected, setup, the tracking warning and media-type selection
     * are skipped.
     */
    private final WeakReference<Context> contextRef;
    /**
     * Reset from the config's wrapper limit in each performRequest; sendRequest's first call gets
     * exactly this value, so any smaller retries value means the response came through a wrapper.
     */
    private int retryLimit = 5;
    // Per-request overrides of the configured playback settings
    private RequestOverrides overrides;

    VastRequestTask(@NonNull Context context, @NonNull RequestOverrides overrides, @NonNull AdResponseListener listener) {
        this.contextRef = new WeakReference<>(context);
        this.overrides = overrides;
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(@NonNull final VideoAdConfig result) {
        deliverResult(result);
    }

    @Override
    protected VideoAdConfig doInBackground(@NonNull VideoAdRequest... params) {
        return performRequest(params);
    }

    protected void deliverResult(@NonNull VideoAdConfig result) {
        if (listener != null) {
            listener.onAdResponse(result);
            listener = null;
        }
    }

    protected VideoAdConfig performRequest(
        @NonNull VideoAdRequest... params
    ) {
        // Only the first request is used.
        VideoAdRequest request = params[0];

        Context context = contextRef.get();
        if (context != null) {
            AdRequestSetup setup = new AdRequestSetup();
            setup.apply(request, context);

            // Only warns in debuggable apps with limit ad tracking on; the request still goes
            // ahead.
            if (AdUtils.isDebuggableApp(context) && AdInfoLoader.getAdInfo(context).limitAdTracking) {

                VerveLog.warn(context.getResources().getString(R.string.warning_lat_enabled));

            }
        }

        ConfigSet configSet = ConfigProvider.initialize();
        PlayerConfig tracking = configSet.getTracking();
        VastConfig window = configSet.getWindow();
        MaxBitrateConfig upload = configSet.getUpload();
        NetworkBitrateConfig video = configSet.getVideo();

        retryLimit = window.getWrapperLimit();
        boolean autoPlay = tracking.isAutoPlay();
        boolean audioOnStart = tracking.isAudioOnStart();

        List<String> inlineElements = window.getRequiredInlineElements();
        List<String> wrapperElements = window.getRequiredWrapperElements();

        // Pick the media types by network type
        List<String> mediaTypes = null;
        if (context != null) {
            // Connection types -1 and 2 take the video config's media types and 1 takes the upload
            // config's; any other type adds none.
            switch (AdUtils.getConnectionType(context)) {
                case -1: mediaTypes = video.getMediaTypes(); break;
                case 1: mediaTypes = upload.getMediaTypes(); break;
                case 2: mediaTypes = video.getMediaTypes(); break;
            }
        }
        if (mediaTypes != null && ! mediaTypes.isEmpty()) {
            for (String mediaType : mediaTypes) {
                if (!TextUtils.isEmpty(mediaType)) {
                    // Empty strings are skipped.
                    request.addVideoMimeType(VastConstants.MimeTypes.parseMimeType(mediaType));
                }
            }
        }

        // Non-null overrides win over the config: a configured auto-play of true with an override
        // of false requests false.
        if (overrides.autoPlay != null) {
            autoPlay = overrides.autoPlay;
        }

        if (overrides.audioOnStart != null) {
            audioOnStart = overrides.audioOnStart;
        }

        request.setAutoPlay(autoPlay);
        request.setAudioOnStart(audioOnStart);

        VideoAdConfig responseConfig = new VideoAdConfig();

        try {
            String requestUrl = ConfigProvider.initialize().getBaseUrl().getVideoUrl();
            // Used only when the config gives no VAST URL; the scheme follows AdUtils.isCleartextAllowed().
            if (requestUrl == null) {
                if (AdUtils.isCleartextAllowed()) {
                    requestUrl = "http://ads.example/vast";
                } else {
                    requestUrl = "https://ads.example/vast";
                }
            }

            HttpURLConnection connection = VideoConnections.openConnection(request,  requestUrl, new AdRequestOptions.ConnectionParams(), contextRef.get());
            VastParser parser = new VastParser(inlineElements, wrapperElements);

            // Starts with the full wrapper budget.
            responseConfig = sendRequest(connection, parser, responseConfig, retryLimit);
            VideoAd videoAd = responseConfig.getVideoAd();

            // Check that the creative matches the request
            if (responseConfig.getRetryCount() == 0) {
                if (isAdRejected(videoAd, request)) {
                    UrlPinger.fireVideoEvent(videoAd, 200);

                    responseConfig.setRetryCount(1);
                    responseConfig.setOffset(0);
                }
                else {
                    videoAd.setAllowAutoPlay(autoPlay);
                    videoAd.setAllowAudioOnStart(audioOnStart);
                }
            }
        } catch (Throwable t) {
            // Any exception leaves retry count 1 with this message; the offset keeps whatever
            // sendRequest set.
            String message = "VastResponse, e: " + t.getMessage();
            responseConfig.setRetryCount(1);
            responseConfig.setText(message);
        }

        return responseConfig;
    }

    /**
     * Tolerates null, and close errors are ignored; disconnect below also tolerates null.
     */
    private void closeStream(@Nullable InputStream stream) {
        if (stream != null) {
            try {stream.close(); }catch (IOException x){}
        }
    }

    private void disconnect(@Nullable HttpURLConnection connection) {
        if (connection != null) {
            connection.disconnect();
        }
    }

    @VisibleForTesting
    boolean isAdRejected(@NonNull VideoAd videoAd, @NonNull VideoAdRequest request) {
        // request durations are in seconds, the ad's duration is in ms
        long adDuration = videoAd.getLinear().getDuration();

        if (request.getDuration() != null) {

            // an exact duration was requested
            int requiredDuration = request.getDuration() * 1000;

            // A requested duration of zero or less turns the exact check off.
            if (requiredDuration > 0 && adDuration != requiredDuration) {
                return true;
            }
        }

        int minDuration = 0;
        int maxDuration = 0;

        // set the min and max duration if any that we defined
        if (request.getMinDuration() != null) {
            minDuration = request.getMinDuration() * 1000;
        }

        if (request.getMaxDuration() != null) {
            maxDuration = request.getMaxDuration() * 1000;
        }

        if (minDuration > 0 && maxDuration > 0 &&
            (adDuration > maxDuration || adDuration < minDuration)) {

            return true;
        }

        // if we are requesting a minimum video length - this will still support
        // videos with the same length or greater
        if (minDuration > 0 && adDuration < minDuration) {
            return true;
        }

        // if we are requesting a maximum video length - this will still support
        // videos with the same length or less
        if (maxDuration > 0 && adDuration > maxDuration) {
            return true;
        }

        // the ad needs a media file of a requested media type and one
        // with the requested delivery type
        if (videoAd.getLinear().getMediaFiles() != null) {
            // Runs only when the request lists media types. The ad needs some file of a listed
            // type and some file whose delivery type equals the request's; these need not be the
            // same file.
            List<Integer> mediaTypes = request.getVideoMimeTypes();
            if (mediaTypes != null && !mediaTypes.isEmpty()) {
                boolean mimeTypeMatch = false;

                for (MediaFile mediaFile : videoAd.getLinear().getMediaFiles()) {
                    if (mediaTypes.contains(VastConstants.MimeTypes.parseMimeType(mediaFile.getType()))) {
                        mimeTypeMatch = true;
                        break;
                    }
                }

                boolean deliveryTypeMatch = false;

                for (MediaFile mediaFile : videoAd.getLinear().getMediaFiles()) {
                    if (mediaFile.getDeliveryType() == request.getDeliveryType()) {
                        deliveryTypeMatch = true;
                        break;
                    }
                }

                if (!mimeTypeMatch || !deliveryTypeMatch) {
                    return true;
                }
            }
        }

        SkipOffset skipOffset = videoAd.getLinear().getSkipOffset();
        boolean isSkippable = skipOffset != null && skipOffset.isSkippable();
        // Skippability must match either way: a skip request rejects a non-skippable ad, and a
        // non-skip request rejects a skippable one.
        if ((request.isSkip() && !isSkippable) || (!request.isSkip() && isSkippable)) {
            return true;
        }

        return false;
    }

    @VisibleForTesting
    VideoAdConfig sendRequest(@NonNull HttpURLConnection connection, @NonNull VastParser parser, @NonNull VideoAdConfig config, int retries) {
        // -1 means there is no error code to report.
        int errorCode = -1;
        InputStream stream = null;

        NetworkSession session = null;

        try {
            ConfigSet configSet = ConfigProvider.initialize();
            // A session is made only when the statistics interval is positive, network statistics
            // are enabled and the context is alive; any failure leaves it null.
            if (configSet.getStatisticsConfig().getInterval() > 0 && configSet.getCollectorConfig().networkStatistics.isEnabled()) {
                String anId = connection.getURL().getProtocol().startsWith("https") ? "https" : "http";
                Context context = contextRef.get();
                if (context != null) {
                    session = new NetworkSession(anId, NetworkSession.RequestType.ADCEL_VIDEO, NetworkSession.detectNetworkType(context));
                }
            }
        } catch (Exception e) {
            // Network statistics are optional - continue with the request
        }

        try {
            connection.setInstanceFollowRedirects(true);

            int responseCode = connection.getResponseCode();
            // A non-200 reply fails with offset 3; the finally block still closes the connection
            // and records the session.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                String message = "Vast request was not successful, code: " + responseCode;

                VerveLog.error(message);
                config.setOffset(3);
                config.setRetryCount(1);
                config.setText(message);

                return config;
            }

            stream = connection.getInputStream();

            VastDocument vastDocument = parser.parse(stream);
            if (vastDocument != null) {

                // Only the first ad in the document is used.
                if (!vastDocument.getAds().isEmpty()) {
                    Ad ad = vastDocument.getAds().get(0);

                    // If we found an ad then use it
                    if (ad.isValid()) {
                        // The ad already in config, from an earlier wrapper level, is passed into
                        // buildVideoAd together with this response's ad.
                        VideoAd videoAd = VastUtils.buildVideoAd(contextRef.get(), config.getVideoAd(), ad);
                        config.setVideoAd(videoAd);

                        if (videoAd.getLinear() != null) {

                            // The retry count becomes 0 only when a media file was chosen;
                            // otherwise it keeps its earlier value and no error code is set.
                            if (videoAd.getMediaFile() != null) {
                                config.setRetryCount(0);
                            }

                        } else {
                            // If it's a wrapper then try again
                            if (ad.isWrapper()) {
                                if (retries > 0) {
                                    // The current stream and connection are closed and nulled
                                    // before recursing, so this call's finally block has nothing
                                    // left to close. The nested call's config is returned from
                                    // this call.
                                    closeStream(stream);
                                    disconnect(connection);
                                    stream = null;
                                    connection = null;

                                    config = sendRequest(AdRequestOptions.openConnection(((Wrapper) ad).getAdTagUri(), new AdRequestOptions.ConnectionParams()), parser, config, --retries);
                                } else {
                                    errorCode = 302;
                                }
                            } else {
                                // No creative and not a wrapper
                                errorCode = 201;
                            }
                        }
                    }
                    else if (ad.isWrapper()) { errorCode = 300; }
                    // Not a valid VAST Inline or Wrapper
                    else { errorCode = 400; }
                // Empty VAST tags
                } else if (retries < retryLimit) {
                    // An empty ad list gets 303 only when it came through a wrapper; an empty
                    // first response sets no code.
                    errorCode = 303;
                }
            }

            // Report the error code for the video ad, if one was set
            if (errorCode != -1) {
                // A code is reported only when some video ad exists, such as one built from an
                // earlier wrapper; with no ad the code is dropped.
                VideoAd videoAd = config.getVideoAd();
                if (videoAd != null) {
                    UrlPinger.fireVideoEvent(videoAd, errorCode);
                }
            }

        } catch (Throwable t) {
            String message = "Vast request exception, e: " + t.getMessage();
            config.setRetryCount(1);
            // Offset 1 marks an IOException, 2 any other throwable.
            config.setOffset(t instanceof IOException ? 1 : 2);
            config.setText(message);

            // A timeout is reported as 301 only inside a wrapper chain that already has an ad.
            if (t instanceof SocketTimeoutException) {
                VideoAd videoAd = config.getVideoAd();
                if (videoAd != null && retries < retryLimit) {
                    UrlPinger.fireVideoEvent(videoAd, 301);
                }
            }
        } finally {
            closeStream(stream);
            disconnect(connection);

            if (session != null) {
                try {
                    // Ends the session and stores its sample; any failure here is ignored.
                    session.markEnded();
                    Context context = contextRef.get();
                    if (context != null) {
                        StatisticsStore.recordSample(context, session);
                    }
                } catch (Exception e) { }
            }
        }

        return config;
    }

    /**
     * A null field means the configured value is used.
     */
    static class RequestOverrides {
        Boolean autoPlay;
        Boolean audioOnStart;
    }

}
