package com.garrotor.advert.config;

import java.util.List;

/**
 * The "cellular_network_config" section: the network types (e.g. "EDGE", "LTE") of each of the
 * six connection tiers, "tier_0" (slowest) to "tier_5"; a tier without a list is null.
 */
public class CellularNetworkConfig extends BaseConfig {
	private List<String> tier0Networks;
	private List<String> tier1Networks;
	private List<String> tier2Networks;
	private List<String> tier3Networks;
	private List<String> tier4Networks;
	private List<String> tier5Networks;

	CellularNetworkConfig(String settings) {
		super(settings);
	}

	@Override
	void parse(String settings) {
		this.tier0Networks = JsonUtils.getStringList(settings, "tier_0", false);
		this.tier1Networks = JsonUtils.getStringList(settings, "tier_1", false);
		this.tier2Networks = JsonUtils.getStringList(settings, "tier_2", false);
		this.tier3Networks = JsonUtils.getStringList(settings, "tier_3", false);
		this.tier4Networks = JsonUtils.getStringList(settings, "tier_4", false);
		this.tier5Networks = JsonUtils.getStringList(settings, "tier_5", false);
	}

	public List<String> getTier0Networks() {
		return this.tier0Networks;
	}

	public List<String> getTier1Networks() {
		return this.tier1Networks;
	}

	public List<String> getTier2Networks() {
		return this.tier2Networks;
	}

	public List<String> getTier3Networks() {
		return this.tier3Networks;
	}

	public List<String> getTier4Networks() {
		return this.tier4Networks;
	}

	public List<String> getTier5Networks() {
		return this.tier5Networks;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		CellularNetworkConfig that = (CellularNetworkConfig) o;

		if (this.tier0Networks != null ? !this.tier0Networks.equals(that.tier0Networks) : that.tier0Networks != null) return false;
		if (this.tier1Networks != null ? !this.tier1Networks.equals(that.tier1Networks) : that.tier1Networks != null) return false;
		if (this.tier2Networks != null ? !this.tier2Networks.equals(that.tier2Networks) : that.tier2Networks != null) return false;
		if (this.tier3Networks != null ? !this.tier3Networks.equals(that.tier3Networks) : that.tier3Networks != null) return false;
		if (this.tier4Networks != null ? !this.tier4Networks.equals(that.tier4Networks) : that.tier4Networks != null) return false;
		return this.tier5Networks != null ? this.tier5Networks.equals(that.tier5Networks) : that.tier5Networks == null;
	}

	@Override
	public int hashCode() {
		int result = this.tier0Networks != null ? this.tier0Networks.hashCode() : 0;
		result = 31 * result + (this.tier1Networks != null ? this.tier1Networks.hashCode() : 0);
		result = 31 * result + (this.tier2Networks != null ? this.tier2Networks.hashCode() : 0);
		result = 31 * result + (this.tier3Networks != null ? this.tier3Networks.hashCode() : 0);
		result = 31 * result + (this.tier4Networks != null ? this.tier4Networks.hashCode() : 0);
		result = 31 * result + (this.tier5Networks != null ? this.tier5Networks.hashCode() : 0);
		return result;
	}
}
