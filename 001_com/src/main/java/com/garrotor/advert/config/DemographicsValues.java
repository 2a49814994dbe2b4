package com.garrotor.advert.config;

import java.util.List;

/**
 * Demographic values of the supplemental data ("demographics_age", ...).
 */
public class DemographicsValues extends ValueSection {
	private boolean age;
	private boolean ageRange;
	private boolean gender;
	private boolean income;
	private boolean incomeRange;
	private boolean education;
	private boolean ethnicity;
	private boolean maritalStatus;
	private boolean pairs;

	DemographicsValues() {
		super();
	}

	DemographicsValues(List<String> include, List<String> exclude) {
		super(include, exclude);
	}

	@Override
	String getSectionName() {
		return "demographics";
	}

	@Override
	void loadValues() {
		age = isEnabled("demographics_age");
		ageRange = isEnabled("demographics_ageRange");
		gender = isEnabled("demographics_gender");
		income = isEnabled("demographics_income");
		incomeRange = isEnabled("demographics_incomeRange");
		education = isEnabled("demographics_education");
		ethnicity = isEnabled("demographics_ethnicity");
		maritalStatus = isEnabled("demographics_maritalStatus");
		pairs = isEnabled("demographics_pairs");
	}

	public boolean isAgeEnabled() {
		return age;
	}

	public boolean isAgeRangeEnabled() {
		return ageRange;
	}

	public boolean isGenderEnabled() {
		return gender;
	}

	public boolean isIncomeEnabled() {
		return income;
	}

	public boolean isIncomeRangeEnabled() {
		return incomeRange;
	}

	public boolean isEducationEnabled() {
		return education;
	}

	public boolean isEthnicityEnabled() {
		return ethnicity;
	}

	public boolean isMaritalStatusEnabled() {
		return maritalStatus;
	}

	public boolean isPairsEnabled() {
		return pairs;
	}
}
