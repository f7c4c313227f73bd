/*
 * Ties a package group id to packageVendorID; public fields only.
 */
package clientpackage;

/**
 * One vbPackageGroup row.
 */
public class PackageGroupDTO {
	public long packageGroupID;
	public long packageVendorID;
}
