/*
 * Wraps the service's string property getters so that a thrown exception or a null result gives
 * the caller's default. The int variants fetch with a null default and parse the trimmed text, so
 * a missing, failing or non-numeric value falls back to their own default.
 */
package com.miletec.carcloud.utils;

import com.miletec.cruzplus.serv.ICruzplusService;

/**
 * Reads service properties without throwing: a null service, a failing call or a missing or
 * non-numeric value gives the default.
 */
public class IServHelper {

	public static String safeGetSynedServerProperty(ICruzplusService serv, String domain, String key, String def) {
		try {
			String value = serv.getSyncedServerStringProperty(domain, key);
			return value != null ? value : def;
		} catch (Exception e) {
			return def;
		}
	}

	public static int safeGetSynedServerIntProperty(ICruzplusService serv, String domain, String key, int def) {
		return toInt(safeGetSynedServerProperty(serv, domain, key, null), def);
	}

	public static String safeGetIServCfgProperty(ICruzplusService serv, String cfgKey, String def) {
		try {
			String value = serv.getCfgStringProperty(cfgKey);
			return value != null ? value : def;
		} catch (Exception e) {
			return def;
		}
	}

	public static int safeGetIServCfgIntProperty(ICruzplusService serv, String cfgKey, int def) {
		return toInt(safeGetIServCfgProperty(serv, cfgKey, null), def);
	}

	private static int toInt(String value, int def) {
		try {
			// A null value throws here and is caught; for example " 42 " with default 5 gives 42,
			// and "4x" gives 5.
			return Integer.parseInt(value.trim());
		} catch (Exception e) {
			return def;
		}
	}
}
