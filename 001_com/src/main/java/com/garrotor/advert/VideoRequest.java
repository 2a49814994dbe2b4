package com.garrotor.advert;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garrotor.advert.internal.AdRequestOptions;
import com.garrotor.advert.vast.VastConstants;
import com.garrotor.advert.vast.VastUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Derived classes of this class will be used if your ad request exposes some video component.
 */
public abstract class VideoRequest extends VerveRequest {

	/**
	 * Same names as the query keys buildRequestUri appends; cc is not among them.
	 */
	static final List<String> VIDEO_PARAM_NAMES = Arrays.asList(
			"duration", "minDuration", "maxDuration", "videoMime", "deliveryType", "skip", "autoPlay", "audioOnStart", "videoPlacement");

	/**
	 * Preferred duration of the ad.
	 */
	protected Integer duration;

	/**
	 * Minimum preferred duration of a video ad.
	 */
	protected Integer minDuration;

	/**
	 * The maximum preferred duration of a video ad.
	 */
	protected Integer maxDuration;

	/**
	 * Collection of VAST <code>videoMime</code> types that the app can support.
	 */
	protected List<Integer> videoMimeTypes;

	/**
	 * The delivery method that is supported by the app.
	 */
	protected int deliveryType = 1;

	/**
	 * True, if the video can be skipped.
	 */
	protected boolean skip;

	/**
	 * True, if the video will start as soon as ad is displayed.
	 */
	protected boolean autoPlay = true;

	/**
	 * True, if the video will start with the audio enabled.
	 */
	protected boolean audioOnStart = false;

	/**
	 * See {@link VastConstants.AdPlacements}.
	 */
	@IntRange(from = 0L, to = 4L)
	private int videoPlacement = 4;

	/**
	 * The closed captioning mode.
	 */
	@IntRange(from = 2L, to = 2L)
	private int closedCaptionMode = 2;

	public VideoRequest() {}

	/**
	 * Durations are sent only when set, while deliveryType, skip, videoPlacement, autoPlay and
	 * audioOnStart are always sent, using their field defaults if never changed.
	 */
	@Override
	protected Uri.Builder buildRequestUri(String host, @Nullable String publisherId, AdRequestOptions.ConnectionParams connectionParams, @NonNull Context context) throws Exception {
		final Uri.Builder builder = super.buildRequestUri(host, publisherId, connectionParams, context);
		if (duration != null) {
			builder.appendQueryParameter("duration", String.valueOf(duration));
		}
		if (minDuration != null) {
			builder.appendQueryParameter("minDuration", String.valueOf(minDuration));
		}
		if (maxDuration != null) {
			builder.appendQueryParameter("maxDuration", String.valueOf(maxDuration));
		}
		// A null or empty list sends no videoMime parameter at all.
		if (videoMimeTypes != null) {
			// This parameter *may* occur more than once when specifying support for multiple formats.
			for (Integer videoMimeType : videoMimeTypes) {
				builder.appendQueryParameter("videoMime", VastConstants.MimeTypes.mimeTypeName(videoMimeType));
			}
		}
		builder.appendQueryParameter("deliveryType", VastConstants.DeliveryTypes.deliveryTypeName(deliveryType));
		builder.appendQueryParameter("skip", String.valueOf(skip));
		builder.appendQueryParameter("videoPlacement", VastConstants.AdPlacements.placementName(videoPlacement));
		builder.appendQueryParameter("autoPlay", String.valueOf(autoPlay));
		builder.appendQueryParameter("audioOnStart", String.valueOf(audioOnStart));
		return builder;
	}

	@Override
	protected void appendRequestParams(Uri.Builder builder) {
		builder.appendQueryParameter("cc", String.valueOf(closedCaptionMode));
		appendAdUnit(builder, "vastlinear");
	}

	/**
	 * Alters the preferred duration of the ad.
	 *
	 * @param duration Preferred ad duration.
	 */
	public void setDuration(int duration) {
		// There are some restrictions on the value so lets make the call less error-prone.
		if (VastUtils.isDurationSupported(duration)) {
			// Values VastUtils rejects are dropped silently and the earlier value stays, so the
			// parameter may still be absent from the request.
			this.duration = duration;
		}
	}

	/**
	 * Influences the minimal acceptable duration of the ad.
	 * @param minDuration Minimal supported duration for this request.
	 */
	public void setMinDuration(int minDuration) {
		// Same silent rejection as setDuration.
		if (VastUtils.isDurationSupported(minDuration)) {
			this.minDuration = minDuration;
		}
	}

	/**
	 * Influences the maximum acceptable duration of the ad.
	 * @param maxDuration Maximum supported duration for this request.
	 */
	public void setMaxDuration(int maxDuration) {
		// Same silent rejection as setDuration.
		if (VastUtils.isDurationSupported(maxDuration)) {
			this.maxDuration = maxDuration;
		}
	}

	// region Parcelable routines

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Field order here must match the Parcel constructor exactly, and super writes first so these
	 * fields follow the base ones.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		// writeValue rather than writeInt so an unset (null) duration survives the round trip.
		dest.writeValue(this.duration);
		dest.writeValue(this.minDuration);
		dest.writeValue(this.maxDuration);
		dest.writeList(this.videoMimeTypes);
		dest.writeInt(this.deliveryType);
		// Booleans travel as single bytes; any nonzero byte reads back as true.
		dest.writeByte(this.skip ? (byte) 1 : (byte) 0);
		dest.writeByte(this.autoPlay ? (byte) 1 : (byte) 0);
		dest.writeByte(this.audioOnStart ? (byte) 1 : (byte) 0);
		dest.writeInt(this.videoPlacement);
		dest.writeInt(this.closedCaptionMode);
	}

	/**
	 * Reads in the same order writeToParcel writes, so a change on either side needs the matching
	 * change on the other.
	 */
	protected VideoRequest(Parcel in) {
		super(in);
		this.duration = (Integer) in.readValue(Integer.class.getClassLoader());
		this.minDuration = (Integer) in.readValue(Integer.class.getClassLoader());
		this.maxDuration = (Integer) in.readValue(Integer.class.getClassLoader());
		// Always a fresh list, so after unparcelling videoMimeTypes is never null, even if it was
		// null when written.
		this.videoMimeTypes = new ArrayList<>();
		in.readList(this.videoMimeTypes, Integer.class.getClassLoader());
		this.deliveryType = in.readInt();
		this.skip = in.readByte() != 0;
		this.autoPlay = in.readByte() != 0;
		this.audioOnStart = in.readByte() != 0;
		this.videoPlacement = in.readInt();
		this.closedCaptionMode = in.readInt();
	}

	// endregion
}
