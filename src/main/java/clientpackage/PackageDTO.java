/*
 * Plain holder of a package's settings as public fields, one per column, with no defaults beyond
 * Java's own: zero, false and null until something sets them.
 */
package clientpackage;

/**
 * One vbPackage row.
 */
public class PackageDTO {
	public long packageID;
	public double packageValue;
	public double packageRegValue;
	public int packagePeriod;
	public long packageActivationTime;
	public long packageDeActivationTime;
	public int packageStatus;
	public boolean m_isDeleted;
	public long packageRatePlanID;
	public int packageActivationCode;
	public long packageGroupID;
	public int noOfAllowedPhoneNumber;
	public int packageType;
	public String packageName;
	public int packageMin;
	public String packageRoutingPrefix;
}
