package com.garrotor.advert;

import com.garrotor.advert.demographics.DemographicProfile;
import com.garrotor.advert.demographics.VWAgeRange;
import com.garrotor.advert.demographics.VWDateComponents;
import com.garrotor.advert.demographics.VWEducation;
import com.garrotor.advert.demographics.VWEthnicity;
import com.garrotor.advert.demographics.VWGender;
import com.garrotor.advert.demographics.VWIncomeRange;
import com.garrotor.advert.demographics.VWMaritalStatus;

/**
 * The demographics of the app's user, made with {@link VWUserDemographicsBuilder} and handed to
 * {@link VerveAdSDK#setUserDemographics}. Each value goes to the profile the SDK keeps.
 */
public final class VWUserDemographics {

    private final DemographicProfile profile = new DemographicProfile();

    VWUserDemographics() {
    }

    DemographicProfile getUserDemographicsInternal() {
        return profile;
    }

    void setAge(int age) {
        profile.setAge(age);
    }

    void setAgeRange(VWAgeRange ageRange) {
        profile.setAgeRange(ageRange);
    }

    void setBirthDateComponents(VWDateComponents birthDateComponents) {
        profile.setAgeFromDate(birthDateComponents);
    }

    void setEthnicity(VWEthnicity ethnicity) {
        profile.setEthnicity(ethnicity);
    }

    void setIncomeRange(VWIncomeRange incomeRange) {
        profile.setIncomeRange(incomeRange);
    }

    void setIncome(int income) {
        profile.setIncome(income);
    }

    void setGender(VWGender gender) {
        profile.setGender(gender);
    }

    void setEducation(VWEducation education) {
        profile.setEducation(education);
    }

    void setMaritalStatus(VWMaritalStatus maritalStatus) {
        profile.setMaritalStatus(maritalStatus);
    }

    void setOther(String key, String value) {
        profile.addPair(key, value);
    }
}
