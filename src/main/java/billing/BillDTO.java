/*
 * Carries one call's billing result for the originating (org) and terminating (ter) legs: a
 * free-call flag, billed seconds, amount, destination code and rate ID for each leg. The bill-info
 * setters clear a leg's free flag while storing its figures, so a leg stays free until it is
 * billed.
 */
package billing;

public class BillDTO {

    /**
     * BillGenerator leaves these true for a leg with no rate, a missing rate record or no matching
     * time slot.
     */
    boolean orgFreeCall = true;
    boolean terFreeCall = true;

    int orgBillDuration = 0;
    double orgBillAmount = 0.0;
    int terBillDuration = 0;
    double terBillAmount = 0.0;
    String terDestCode="";
    String orgDestCode="";
    /**
     * -1 means no rate ID was recorded; BillGenerator sets these only once a rate ID has been
     * found.
     */
    long orgRateID=-1;
    long terRateID=-1;

    public void setOrgDestCode(String orgDestCode) {
        this.orgDestCode = orgDestCode;
    }

    public String getOrgDestCode() {
        return orgDestCode;
    }

    /**
     * BillGenerator also calls this with 0 and 0.0 for calls at or under the failed-call
     * threshold, which are then no longer counted free.
     */
    public void setOrgBillInfo(int duration, double billAmount) {
        orgFreeCall = false;
        orgBillDuration = duration;
        orgBillAmount = billAmount;
    }

    public void setTerBillInfo(int duration, double billAmount) {
        terFreeCall = false;
        terBillDuration = duration;
        terBillAmount = billAmount;
    }

    public boolean isOrgFreeCall() {
        return orgFreeCall;
    }

    public boolean isTerFreeCall() {
        return terFreeCall;
    }

    public void setOrgFreeCall(boolean value) {
        orgFreeCall = value;
    }

    public void setTerFreeCall(boolean value) {
        terFreeCall = value;
    }

    public int getOrgBillDuration() {
        return orgBillDuration;
    }

    public int getTerBillDuration() {
        return terBillDuration;
    }

    public double getOrgBillAmount() {
        return orgBillAmount;
    }

    public double getTerBillAmount() {
        return terBillAmount;
    }

    public String getTerDestCode() {
        return terDestCode;
    }

    public void setTerDestCode(String p_terDestCode) {
        terDestCode = p_terDestCode;
    }

    @Override
    public String toString() {
        String out = "";
        out += "\norgFreeCall = " + orgFreeCall;
        out += "\nterFreeCall = " + terFreeCall;
        out += "\norgBillDuration = " + orgBillDuration;
        out += "\norgBillAmount = " + orgBillAmount;
        out += "\nterBillDuration = " + terBillDuration;
        out += "\nterBillAmount = " + terBillAmount;
        out += "\nterDestCode = " + terDestCode;
        out += "\norgDestCode = " + orgDestCode;
        return out;
    }

    public void setOrgRateID(long orgRateID) {
        this.orgRateID = orgRateID;
    }

    public long getOrgRateID() {
        return orgRateID;
    }

    public void setTerRateID(long terRateID) {
        this.terRateID = terRateID;
    }

    public long getTerRateID() {
        return terRateID;
    }
}
