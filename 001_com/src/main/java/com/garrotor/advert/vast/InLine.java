package com.garrotor.advert.vast;

/**
 * An ad that holds its creatives and media itself.
 */
class InLine extends Ad {
    private String adTitle;
    private String description;
    private String survey;

    @Override
    boolean isWrapper() {
        return false;
    }

    void setAdTitle(String adTitle) {
        this.adTitle = adTitle;
    }

    void setDescription(String description) {
        this.description = description;
    }

    void setSurvey(String survey) {
        this.survey = survey;
    }
}
