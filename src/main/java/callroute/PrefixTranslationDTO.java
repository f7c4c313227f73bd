/*
 * Maps one account's incoming prefix to a replacement prefix, using private fields behind
 * accessors.
 */
package callroute;

/**
 * One vbRoutingTranslation row: a client's incoming prefix and its replacement.
 */
public class PrefixTranslationDTO {
	private long accountID;
	private String incomingPrefix;
	private String replacementPrefix;

	public long getAccountID() {
		return accountID;
	}

	public void setAccountID(long accountID) {
		this.accountID = accountID;
	}

	public String getIncomingPrefix() {
		return incomingPrefix;
	}

	public void setIncomingPrefix(String incomingPrefix) {
		this.incomingPrefix = incomingPrefix;
	}

	/**
	 * replacementPrefix has a setter but no getter, so it can be written but not read back through
	 * this class.
	 */
	public void setReplacementPrefix(String replacementPrefix) {
		this.replacementPrefix = replacementPrefix;
	}
}
