package com.garrotor.advert;

import android.content.Context;
import android.content.res.Resources;

import com.garrotor.advert.demographics.VWAgeRange;
import com.garrotor.advert.demographics.VWDateComponents;
import com.garrotor.advert.demographics.VWEducation;
import com.garrotor.advert.demographics.VWEthnicity;
import com.garrotor.advert.demographics.VWGender;
import com.garrotor.advert.demographics.VWIncomeRange;
import com.garrotor.advert.demographics.VWMaritalStatus;

/**
 * Builds one VWUserDemographics object. build returns that same object, so setters called after
 * build still change it until clear replaces it.
 */
public final class VWUserDemographicsBuilder {

    private VWUserDemographics demographics;
    private Resources resources;

    /**
     * @param context Context used to access internal resources
     * @return A new builder
     */
    public static VWUserDemographicsBuilder create(Context context) {
        return new VWUserDemographicsBuilder(context);
    }

    public VWUserDemographicsBuilder(Context context) {
        demographics = new VWUserDemographics();
        // Resources are used only to format logged error messages.
        this.resources = context.getResources();
    }

    /**
     * Clears updated values, bringing the values back to their default.
     */
    public void clear() {
        demographics = new VWUserDemographics();
    }

    /**
     * Builds the current instance of the user demographics object.
     *
     * @return Updated object instance
     */
    public VWUserDemographics build() {
        return demographics;
    }

    /**
     * Updates only the age information.
     *
     * @param ageYears Age in years.
     * @return This instance, for convenience
     */
    public VWUserDemographicsBuilder age(int ageYears) {
        // Zero and negative ages are stored as -1 and logged rather than rejected.
        if (ageYears > 0) {
            demographics.setAge(ageYears);

            // The under-13 check looks only at the age range, not at this value.
            checkAgeUnder13();
        }
        else {
            demographics.setAge(-1);
            VerveLog.error(resources.getString(R.string.error_demographics_invalidAge, ageYears));
        }

        return this;
    }

    /**
     * Updates only the age range information.
     *
     * @param ageRange Age range
     * @return This instance, for convenience
     */
    public VWUserDemographicsBuilder ageRange(VWAgeRange ageRange) {
        demographics.setAgeRange(ageRange);

        checkAgeUnder13();

        return this;
    }

    /**
     * Updates only the ethnicity information.
     *
     * @param ethnicity Ethnicity
     * @return This instance, for convenience
     */
    public VWUserDemographicsBuilder ethnicity(VWEthnicity ethnicity) {
        demographics.setEthnicity(ethnicity);

        return this;
    }

    /**
     * Updates only the income range information.
     *
     * @param incomeRange Income range
     * @return This instance, for convenience
     */
    public VWUserDemographicsBuilder incomeRange(VWIncomeRange incomeRange) {
        demographics.setIncomeRange(incomeRange);

        return this;
    }

    /**
     * Updates only the specific income information.
     *
     * @param income Specific income
     * @return This instance, for convenience
     */
    public VWUserDemographicsBuilder income(int income) {
        demographics.setIncome(income);

        // Zero and negative incomes are stored as -1 and logged rather than rejected.
        if (income > 0) {
            demographics.setIncome(income);
        } else {
            demographics.setIncome(-1);
            VerveLog.error(resources.getString(R.string.error_demographics_invalidIncome, income));
        }

        return this;
    }

    /**
     * Updates only the gender information.
     *
     * @param gender Gender
     * @return This instance, for convenience
     */
    public VWUserDemographicsBuilder gender(VWGender gender) {
        demographics.setGender(gender);

        return this;
    }

    /**
     * Updates only the education information.
     *
     * @param educationType Education type
     * @return This instance, for convenience
     */
    public VWUserDemographicsBuilder education(VWEducation educationType) {
        demographics.setEducation(educationType);

        return this;
    }

    /**
     * Updates marital status information.
     *
     * @param maritalStatus Marital status
     * @return This instance, for convenience
     */
    public VWUserDemographicsBuilder maritalStatus(VWMaritalStatus maritalStatus) {
        demographics.setMaritalStatus(maritalStatus);

        return this;
    }

    /**
     * Sets the 'year', 'month' and 'day' components for user date of birth
     *
     * @param birthDateComponents The user birth date components
     * @return This instance, for convenience
     */
    public VWUserDemographicsBuilder birthDateComponents(VWDateComponents birthDateComponents) {
        demographics.setBirthDateComponents(birthDateComponents);

        checkAgeUnder13();

        return this;
    }

    /**
     * Updates the other detail information.
     *
     * @param key The detail name
     * @param value The detail value
     * @return This instance, for convenience
     */
    public VWUserDemographicsBuilder other(String key, String value) {
        // Passed through unchanged; no check is made on the key or the value here.
        demographics.setOther(key, value);
        return this;
    }

    /**
     * Logs an error but leaves the values set, so an under-13 user is never rejected by the
     * builder.
     */
    private void checkAgeUnder13() {
        if (!isAgeAllowed()) {
            VerveLog.error(resources.getString(R.string.error_demographics_ageUnder13));
        }
    }

    private boolean isAgeAllowed() {
        // Only VWAgeRange.UNDER_13 fails; a null or unset range passes.
        if (demographics.getUserDemographicsInternal().getAgeRange() == VWAgeRange.UNDER_13) {
            return false;
        }
        return true;
    }

}
