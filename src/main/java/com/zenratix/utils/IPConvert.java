/*
 * Both directions work on the low 32 bits held in a long, one octet at a time.
 */
package com.zenratix.utils;

/**
 * Converts dotted IPv4 addresses to and from the unsigned 32-bit numbers kept in the call and CDR
 * tables.
 */
public class IPConvert {

	/**
	 * 192.168.0.1 gives 3232235521. Null, "Unknown" or anything else that is not a dotted quad
	 * gives 0.
	 */
	public static long stringToLong(String ip) {
		if (ip == null) {
			return 0;
		}
		// The -1 limit keeps empty parts, so "1.2.3." yields four parts and then fails the digit
		// check.
		String[] parts = ip.trim().split("\\.", -1);
		if (parts.length != 4) {
			return 0;
		}
		long value = 0;
		for (String part : parts) {
			if (!part.matches("\\d{1,3}")) {
				return 0;
			}
			int octet = Integer.parseInt(part);
			if (octet > 255) {
				return 0;
			}
			// Each octet shifts the earlier ones left by 8 bits: 192, then 49320, then 12625920,
			// then 3232235521.
			value = (value << 8) | octet;
		}
		return value;
	}

	public static String longToString(long ip) {
		// Only the low 32 bits are read, so 3232235521 gives 192.168.0.1.
		return ((ip >> 24) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + (ip & 0xFF);
	}
}
