/*
 * Builds the "demographics" section from the user profile held by the SDK. createPayload starts
 * with an empty DemographicEntry and copies each attribute whose DemographicsValues flag is on.
 * When the profile lookup fails or the profile is not an adult, the entry is returned without any
 * of these attributes.
 */
package com.garrotor.advert.collector;

import android.content.Context;

import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.core.util.Pair;

import com.garrotor.advert.VerveAdSDK;
import com.garrotor.advert.config.DemographicsConfig;
import com.garrotor.advert.config.DemographicsValues;
import com.garrotor.advert.demographics.DemographicProfile;

import java.util.concurrent.locks.ReentrantLock;

class DemographicsCollector extends Collector<DemographicsValues> {
    /**
     * One lock shared by every instance of this collector, handed to the base class through
     * getLock.
     */
    private static final ReentrantLock lock = new ReentrantLock();

    DemographicsCollector() {
    }

    DemographicsCollector(Context context, long sessionId, DemographicsValues config) {
        super(context, sessionId, config);
    }

    @Override
    protected String getName() {
        return "demographics";
    }

    @Override
    protected DataPayload createPayload() {
        DemographicEntry demographicProfile = new DemographicEntry(sessionId);
        DemographicProfile userProfile = getUserDemographics();

        // A null profile, which getUserDemographics also returns on any failure, yields the bare
        // entry.
        if (userProfile != null) {
            // The early return comes before any flag is checked, so nothing is copied for a
            // non-adult profile, even for attributes that are enabled.
            if (!userProfile.isAdult()) {
                return demographicProfile;
            }

            if (config.isAgeEnabled()) {
                // A value of -1 is reported as "Unknown" and any other value as its number, so age
                // 34 becomes "34"; income is handled the same way below.
                demographicProfile.age = userProfile.getAge() != -1 ? String.valueOf(userProfile.getAge()) : "Unknown";
            }

            if (config.isAgeRangeEnabled()) {
                // The range, gender, education, ethnicity and marital status values are sent as
                // their toString() text.
                demographicProfile.ageRange = userProfile.getAgeRange().toString();
            }

            if (config.isGenderEnabled()) {
                demographicProfile.gender = userProfile.getGender().toString();
            }

            if (config.isIncomeEnabled()) {
                demographicProfile.income = userProfile.getIncome() != -1 ? String.valueOf(userProfile.getIncome()) : "Unknown";
            }

            if (config.isIncomeRangeEnabled()) {
                demographicProfile.incomeRange = userProfile.getIncomeRange().toString();
            }

            if (config.isEducationEnabled()) {
                demographicProfile.education = userProfile.getEducation().toString();
            }

            if (config.isEthnicityEnabled()) {
                demographicProfile.ethnicity = userProfile.getEthnicity().toString();
            }

            if (config.isMaritalStatusEnabled()) {
                demographicProfile.maritalStatus = userProfile.getMaritalStatus().toString();
            }

            // Pairs are copied only when enabled and the list is non-null. Each becomes a
            // DemographicPair with the same first and second strings.
            if (config.isPairsEnabled() && userProfile.getPairs() != null) {
                for (Pair<String, String> item : userProfile.getPairs()) {
                    demographicProfile.pairs.add(new DemographicPair(item.first, item.second));
                }
            }
        }

        return demographicProfile;
    }

    @VisibleForTesting
    @Nullable
    DemographicProfile getUserDemographics() {
        // Any exception from the SDK lookup is swallowed and turned into null.
        try {
            return VerveAdSDK.instance().getUserDemographicsInternal(context);
        } catch (Exception ignored) {
        }

        return null;
    }

    @Override
    Class getIntervalConfigClass() {
        return DemographicsConfig.class;
    }

    @Override
    Class getSectionClass() {
        return DemographicsValues.class;
    }

    @Override
    String getKey() {
        return "uierqyuf908";
    }

    @Override
    protected ReentrantLock getLock() {
        return lock;
    }

    @Override
    public int getType() {
        return 2005;
    }
}
