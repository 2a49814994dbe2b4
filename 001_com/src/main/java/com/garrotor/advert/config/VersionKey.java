/*
 * Pairs an int version with a name. Two keys are equal only when both match, and two null names
 * count as equal.
 */
package com.garrotor.advert.config;

public class VersionKey {

	int version;

	String name;

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		VersionKey that = (VersionKey)o;

		if (this.version != that.version) { return false; }
		return this.name != null ? this.name.equals(that.name) : that.name == null;
	}

	@Override
	public int hashCode() {
		// Example: version 3 with a null name hashes to 31*3+0 = 93.
		int result = this.version;
		result = 31 * result + (this.name != null ? this.name.hashCode() : 0);
		return result;
	}
}
