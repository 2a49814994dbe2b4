/*
 * Adds include and exclude string lists to the settings parsed by SettingsBase. parse sets the
 * parsed flag, lets the superclass parse, has the subclass fill the lists in parseFilters, then
 * normalizes them. After normalization an empty list is stored as null, and excludeAll is true
 * only when exclude names all, in any letter case.
 */
package com.garrotor.advert.config;

import androidx.annotation.VisibleForTesting;

import java.util.List;

abstract class FilteredConfig extends SettingsBase {
    List<String> include;
    List<String> exclude;
    boolean excludeAll;

    abstract void parseFilters(String json);

    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    FilteredConfig(String source) {
        super(source);
    }

    private void normalizeFilters() {
        excludeAll = false; //reset before actual init
        //init empty to null
        if(include != null && include.isEmpty()) {
            include = null;
        }
        if(exclude != null) {
            if (!exclude.isEmpty()) {
                // For example, an exclude list of battery and ALL sets excludeAll, yet the list
                // itself is kept as read.
                if(com.garrotor.advert.internal.AdUtils.listContainsIgnoreCase(exclude, "all")) {
                    excludeAll = true;
                }
            } else {
                exclude = null;
            }
        }
    }

    @Override
    void parse(String source) {
        parsed = true;
        super.parse(source);
        parseFilters(source);
        // Must come after parseFilters, because it reads the lists that call just filled.
        normalizeFilters();
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        FilteredConfig that = (FilteredConfig) o;

        if (excludeAll != that.excludeAll) return false;
        if (include != null ? !include.equals(that.include) : that.include != null) return false;
        return exclude != null ? exclude.equals(that.exclude) : that.exclude == null;

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (include != null ? include.hashCode() : 0);
        result = 31 * result + (exclude != null ? exclude.hashCode() : 0);
        result = 31 * result + (excludeAll ? 1 : 0);
        return result;
    }
}
