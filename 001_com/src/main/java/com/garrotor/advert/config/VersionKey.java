package com.garrotor.advert.config;

public class VersionKey {

	int version;

	String key;

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		VersionKey that = (VersionKey)o;

		if (this.version != that.version) { return false; }
		return this.key != null ? this.key.equals(that.key) : that.key == null;
	}

	@Override
	public int hashCode() {
		int result = this.version;
		result = 31 * result + (this.key != null ? this.key.hashCode() : 0);
		return result;
	}
}
