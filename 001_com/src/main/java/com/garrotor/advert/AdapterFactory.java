/*
 * Maps an integer job type to a wrapped job. 4000 wraps an AdFetcher on Lollipop or later, 2000
 * through 2009 go to DataSync.create with the code, 1001 goes to LocationService, and 1000 wraps a
 * ConfigLoader.
 */
package com.garrotor.advert;

import android.os.Build;

import androidx.annotation.Nullable;

import com.garrotor.advert.collector.DataSync;
import com.garrotor.advert.config.ConfigLoader;
import com.garrotor.advert.location.LocationService;

final class AdapterFactory {

	@Nullable
	JobWrapper<?, ?, ?, ?> createAdapter(final int type) {
		switch (type) {
			case 4000:
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					return new JobWrapper<>(new AdFetcher());
				}
				break;

			case 2000:
			case 2001:
			case 2002:
			case 2003:
			case 2004:
			case 2005:
			case 2006:
			case 2007:
			case 2008:
			case 2009:
				return DataSync.create(type);

			case 1001:
				return LocationService.create();

			case 1000:
				return new JobWrapper<>(new ConfigLoader());
		}

		// Reached for unknown codes and for 4000 below Lollipop.
		return null;
	}
}
