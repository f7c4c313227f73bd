/*
 * Public fields mirroring one package purchase, with no checks or derived values.
 */
package clientpackage;

import java.util.HashMap;

/**
 * A package a client bought (a vbPackageHistory row), with its allowed phone numbers.
 */
public class ClientPackageDTO {
	public long pkgHistoryID;
	public long pkgClientAccountID;
	public long packageID;
	public long pkgActivationTime;
	public long pkgDeActivationTime;
	public double pkgUnusedBalance;
	public int pkgAutoRenewable;
	public int pkgCurrentStatus;
	public int pkgUnusedSeconds;
	/**
	 * Not initialized here, so it stays null until a map is assigned.
	 */
	public HashMap<String, String> allowedPhoneNumberMap;
}
