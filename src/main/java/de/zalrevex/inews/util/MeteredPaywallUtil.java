package de.zalrevex.inews.util;

import java.util.HashMap;
import java.util.Map;

/** The metered paywall settings of the config (DataSource.init fills them). */
public class MeteredPaywallUtil {

	public static MeteredPaywallConfigData meteredPaywallConfigData = new MeteredPaywallConfigData();

	public static class MeteredPaywallConfigData {
		public boolean metered_paywall_model;
		/** Keyed by the right's name, which articles give as rightType. */
		public Map<String, MeteredPaywallRight> meteredPaywallRights = new HashMap<>();
	}

	public static class MeteredPaywallRight {
		public String iconUrl;
	}
}
