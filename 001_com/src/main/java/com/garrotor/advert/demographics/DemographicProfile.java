package com.garrotor.advert.demographics;

import androidx.core.util.Pair;

import java.util.ArrayList;

/**
 * The information held in a user's demographic profile.
 */
public class DemographicProfile {

    /**
     * -1 and UNKNOWN mean "not set". The setters below keep an age and its range in step.
     */
    private int age = -1;
    private VWAgeRange ageRange = VWAgeRange.UNKNOWN;

    private int income = -1;
    private VWIncomeRange incomeRange = VWIncomeRange.UNKNOWN;

    private VWEthnicity ethnicity = VWEthnicity.UNKNOWN;
    private VWGender gender = VWGender.UNKNOWN;
    private VWEducation education = VWEducation.UNKNOWN;
    private VWMaritalStatus maritalStatus = VWMaritalStatus.UNKNOWN;

    private ArrayList<Pair<String, String>> pairs = new ArrayList<Pair<String, String>>();

    /**
     * Sets the age and age range
     * @param age the age
     */
    public void setAge(int age) {
        this.age = age;
        // Ages outside every range, including -1, set the range to UNKNOWN.
        this.ageRange = VWAgeRange.getRangeForAge(age);
    }

    /**
     * Sets the age range, clears any previously stored age
     * @param ageRange the age range
     */
    public void setAgeRange(VWAgeRange ageRange) {
        this.ageRange = ageRange;
        // Clearing the age keeps it from contradicting a range set directly.
        this.age = -1;
    }

    /**
     * Sets the age and age range based on the date.
     * @param dateComponents the birth date
     */
    public void setAgeFromDate(VWDateComponents dateComponents) {
        // An invalid date yields -1, so both age and range end up unset.
        age = dateComponents.computeAgeInYears();
        ageRange = VWAgeRange.getRangeForAge(age);
    }

    /**
     * Gets the ethnicity
     * @return the ethnicity
     */
    public VWEthnicity getEthnicity() {
        return ethnicity;
    }

    /**
     * Sets the ethnicity
     * @param ethnicity the ethnicity
     */
    public void setEthnicity(VWEthnicity ethnicity) {
        this.ethnicity = ethnicity;
    }

    /**
     * Gets the gender
     * @return the gender
     */
    public VWGender getGender() {
        return gender;
    }

    /**
     * Sets the gender
     * @param gender the gender
     */
    public void setGender(VWGender gender) {
        this.gender = gender;
    }

    /**
     * Sets the income
     * @param income the income
     */
    public void setIncome(int income) {
        this.income = income;
        this.incomeRange = VWIncomeRange.getRangeForIncome(income);
    }

    /**
     * Stores set the income range and resets any stored specific income
     * @param incomeRange the income range
     */
    public void setIncomeRange(VWIncomeRange incomeRange) {
        this.incomeRange = incomeRange;
        this.income = -1;
    }

    /**
     * Gets the marital status
     * @return the marital status
     */
    public VWMaritalStatus getMaritalStatus() {
        return maritalStatus;
    }

    /**
     * Sets the marital status
     * @param maritalStatus the marital status
     */
    public void setMaritalStatus(VWMaritalStatus maritalStatus) {
        this.maritalStatus = maritalStatus;
    }

    /**
     * Gets the education
     * @return the education
     */
    public VWEducation getEducation() {
        return education;
    }

    /**
     * Sets the education
     * @param education the education
     */
    public void setEducation(VWEducation education) {
        this.education = education;
    }

    /**
     * Adds a key value pair to the demographic store
     * @param key the key
     * @param value the value
     */
    public void addPair(String key, String value) {
        pairs.add(new Pair<String, String>(key, value));
    }

    /**
     * Returns <code>true</code> if this profile is valid for an adult.
     *
     * The age range of the profile must not be under 13
     *
     * @return boolean
     */
    public boolean isAdult() {
        // Only UNDER_13 counts as not adult; an UNKNOWN range passes.
        return getAgeRange() != VWAgeRange.UNDER_13;
    }

    /**
     * Gets the age
     * @return the age
     */
    public int getAge() {
        return age;
    }


    /**
     * Gets the age range
     * @return the age range
     */
    public VWAgeRange getAgeRange() {
        return ageRange;
    }

    /**
     * Gets the income
     * @return the income
     */
    public int getIncome() {
        return income;
    }

    /**
     * Gets the income range
     * @return the income range
     */
    public VWIncomeRange getIncomeRange() {
        return incomeRange;
    }

    /**
     * Gets the simple key value pairs
     * @return the array list
     */
    public ArrayList<Pair<String, String>> getPairs() {
        // Returns the stored list itself, so changes made by the caller change this profile.
        return pairs;
    }

    /**
     * Sets the key value pairs
     * @param pairs the list to load the key/values from
     */
    public void setPairs(ArrayList<Pair<String, String>> pairs) {
        // Keeps the given list, not a copy; null is stored as is.
        this.pairs = pairs;
    }

    /**
     * Sets the age if the age is positive
     * @param age the age
     */
    public void setAgeIfPositive(int age) {
        // Zero and negative ages are ignored. The age range is set along with the age.
        if (age > 0) {
            this.age = age;
            this.ageRange = VWAgeRange.getRangeForAge(age);
        }
    }

}
