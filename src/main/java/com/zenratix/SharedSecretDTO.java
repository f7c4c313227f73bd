/*
 * Public fields, one per column, with no defaults or checks.
 */
package com.zenratix;

/**
 * One vbSharedSecret row: a NAS or switch that may send requests.
 */
public class SharedSecretDTO {
	public long sharedSecretID;
	public String switchIP;
	public int nasTypeID;
	public String sharedSecret;
	public int switchPort;
}
