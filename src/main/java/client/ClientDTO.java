/*
 * Holds one client account's settings and money figures in memory, filled in by the repositories
 * in this package. Its int constants name the codes stored in the type, status and prefix fields.
 * CallingIDRepository compares prefix types and customer types against them, and getCustomerType
 * turns the customer type code into a label. ClientBalanceRepository sets the credit limit and
 * balance, then derives the total limit from them, and writes several balance fields directly
 * instead of through setters.
 */
package client;

import clientpackage.ClientPackageDTO;

import java.util.ArrayList;

public class ClientDTO {

    //customer type fields
    public static final int CUSTOMER_TYPE_ORIGINATING = 1;
    /**
     * Values of m_customerTypeID. With BOTH, CallingIDRepository records the account as both
     * originating and terminating. With RESELLER it records neither.
     */
    public static final int CUSTOMER_TYPE_TERMINATING = 2;
    public static final int CUSTOMER_TYPE_BOTH = 3;
    public static final int CUSTOMER_TYPE_RESELLER = 4;

    /**
     * Values of m_paymentType. Nothing in this class checks them.
     */
    public static final int PAYMENT_TYPE_PREPAID = 1;
    public static final int PAYMENT_TYPE_POSTPAID = 2;

    // status fields
    public static final int STATUS_ACTIVE = 1;
    public static final int STATUS_BLOCKED = 2;

    /**
     * Values of m_resellerType.
     */
    public static final int RESELLER_TYPE_RATE_BASED = 1;
    public static final int RESELLER_TYPE_COMMISION_BASED = 2;
    public static final int RESELLER_TYPE_DISTRIBUTOR = 3;

    //Prefix types
    public static final int PREFIX_TYPE_ORIGINATING = 1;
    public static final int PREFIX_TYPE_TERMINATING = 2;

    private int m_customerTypeID;
    private int m_statusID;
    private int m_paymentType;
    private long m_accountID;
    private long m_parentAccountNo;
    private long m_ratePlanID;
    public String m_billingPassword;
    /**
     * Derived rather than loaded: ClientBalanceRepository sets it to credit limit plus balance
     * minus threshHoldAmount.
     */
    private double m_totalLimit;
    private double m_balance;
    private double m_creditLimit;
    private int m_maxConcurrentCallLimit;
    private long m_terRatePlanID;
    private byte m_ivrCurrency;
    private byte m_ivrLanguage;
    private boolean m_videoStatus;
    private boolean m_authByIP;
    private boolean m_authByCallerID;
    private boolean m_authByPrefix;
    private boolean m_authByPIN;
    private String m_customerID;
    private boolean m_disableChildIVR;
    private int m_topUpRatePlan;
    private int m_proxymedia;

    public int m_ANIAsCallBackCallerID;
    public long m_ResPartitionID;

    private String clientEmail;

    /**
     * Written directly by ClientBalanceRepository on each balance reload.
     */
    public double packageBalance;
    public long moneyTransferRatePlanID;

    public boolean callRecord;
    //package list to hold all the packages for this client
    public ArrayList<ClientPackageDTO> packageList;
    /**
     * The package list stays null until something assigns it, because the constructor does not
     * create it.
     */
    public long packageID;

    /**
     * Written directly with threshHoldAmount by ClientBalanceRepository. The threshold is
     * subtracted from the total limit there.
     */
    public int durationAfterLastRecharge = 0;
    public double threshHoldAmount;
    public int m_resellerType;
    public boolean playMinIvr = true;
    public boolean playBalanceIVR = false;

    public String privateKeyStr;
    public String seedStr;
    public String publicKeyStr;

    public boolean fileSharing;
    public boolean chat;

    /**
     * Fields not set here keep Java defaults (0, false, null), apart from those with initializers
     * such as playMinIvr. A new object therefore has customer type 0 until one is set.
     */
    public ClientDTO() {
        m_proxymedia = 1;
        m_ANIAsCallBackCallerID = 1;
        m_ResPartitionID = -1;
        packageBalance = 0;
    }

    public void setTopUpRatePlan(int p_topUpRatePlan) {
        this.m_topUpRatePlan = p_topUpRatePlan;
    }

    public int getTopUpRatePlan() {
        return this.m_topUpRatePlan;
    }

    public boolean getDisableChildIVR() {
        return this.m_disableChildIVR;

    }

    public void setDisableChildIVR(boolean p_disableChildIVR) {
        this.m_disableChildIVR = p_disableChildIVR;
    }

    public boolean isVideoEnabled() {
        return this.m_videoStatus;
    }

    public void setVideoStatus(boolean p_videoStatus) {
        this.m_videoStatus = p_videoStatus;
    }

    public boolean getAuthByIP() {
        return m_authByIP;
    }

    public void setAuthByIP(boolean p_authByIP) {
        this.m_authByIP = p_authByIP;
    }

    public boolean getAuthByCallerID() {
        return m_authByCallerID;
    }

    public void setAuthByCallerID(boolean p_authByCallerID) {
        this.m_authByCallerID = p_authByCallerID;
    }

    public boolean getAuthByPrefix() {
        return m_authByPrefix;
    }

    public void setAuthByPrefix(boolean p_authByPrefix) {
        this.m_authByPrefix = p_authByPrefix;
    }

    public boolean getAuthByPIN() {
        return m_authByPIN;
    }

    public void setAuthByPIN(boolean p_authByPIN) {
        this.m_authByPIN = p_authByPIN;
    }

    public void setMaxConcurrentCallLimit(int limit) {
        this.m_maxConcurrentCallLimit = limit;
    }

    public int getMaxConcurrentCallLimit() {
        return this.m_maxConcurrentCallLimit;
    }

    public void setRatePlanID(long p_ratePlanID) {
        this.m_ratePlanID = p_ratePlanID;
    }

    public long getRatePlanID() {
        return this.m_ratePlanID;
    }

    public long getAccountID() {
        return m_accountID;
    }

    public void setAccountID(long p_accountID) {
        this.m_accountID = p_accountID;
    }

    /**
     * Returns null for any code outside 1 to 4, including the default 0 of a new object.
     */
    public String getCustomerType() {
        switch (m_customerTypeID) {
            case CUSTOMER_TYPE_ORIGINATING:
                return "Originating";
            case CUSTOMER_TYPE_TERMINATING:
                return "Terminating";
            case CUSTOMER_TYPE_BOTH:
                return "Both";

            case CUSTOMER_TYPE_RESELLER:
                return "Reseller";
            default:
                return null;
        }
    }

    public void setBillingPassword(String p_billingPassword) {
        this.m_billingPassword = p_billingPassword;
    }

    public String getBillingPassword() {
        return this.m_billingPassword;
    }

    public void setCustomerID(String p_customerID) {
        this.m_customerID = p_customerID;
    }

    public String getCustomerID() {
        return this.m_customerID;
    }

    public int getCustomerTypeID() {
        return m_customerTypeID;
    }

    public void setCustomerTypeID(int p_customerTypeID) {
        this.m_customerTypeID = p_customerTypeID;
    }

    public int getPaymentType() {
        return this.m_paymentType;
    }

    public void setPaymentType(int p_paymentType) {
        this.m_paymentType = p_paymentType;
    }

    public long getParentAccountNo() {
        return m_parentAccountNo;
    }

    public void setParentAccountNo(long p_parentAccountNo) {
        this.m_parentAccountNo = p_parentAccountNo;
    }

    public double getTotalLimit() {
        return this.m_totalLimit;
    }

    public void setTotalLimit(double p_totalLimit) {
        this.m_totalLimit = p_totalLimit;
    }

    public double getBalance() {
        return m_balance;
    }

    public void setBalance(double p_balance) {
        this.m_balance = p_balance;
    }

    public double getCreditLimit() {
        return m_creditLimit;
    }

    /**
     * Changing the credit limit does not update the total limit. ClientBalanceRepository
     * recomputes the total after setting both values.
     */
    public void setCreditLimt(double p_creditLimit) {
        this.m_creditLimit = p_creditLimit;
    }

    public int getStatusID() {
        return this.m_statusID;
    }

    public void setStatusID(int p_statusID) {
        this.m_statusID = p_statusID;
    }

    public void setTerRatePlanID(long p_terRatePlanID) {
        this.m_terRatePlanID = p_terRatePlanID;
    }

    public long getTerRatePlanID() {
        return this.m_terRatePlanID;
    }

    public byte getIVRCurrency() {
        return m_ivrCurrency;
    }

    public void setIVRCurrency(byte p_ivrCurrency) {
        this.m_ivrCurrency = p_ivrCurrency;
    }

    public byte getIVRLanguage() {
        return m_ivrLanguage;
    }

    public void setIVRLanguage(byte p_ivrLanguage) {
        this.m_ivrLanguage = p_ivrLanguage;
    }

    public void setProxymedia(int p_proxymedia) {
        this.m_proxymedia = p_proxymedia;
    }

    public int getProxymedia() {
        return this.m_proxymedia;
    }

    public String getEmail() {
        return clientEmail; 
    }

    public void setEmail(String clientEmail) {
        this.clientEmail = clientEmail;
    }

}
