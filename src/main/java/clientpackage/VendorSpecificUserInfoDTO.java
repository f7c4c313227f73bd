/*
 * Plain public fields tying a client account and a vendor id to one user name and password.
 */
package clientpackage;

/**
 * A client's user name and password at a package vendor (a vbChangedUserInfo row).
 */
public class VendorSpecificUserInfoDTO {
	public long vendorUserID;
	public long vendorID;
	public long orgClientAccountID;
	public String userName;
	public String userPassword;
}
