/*
 * Holds one draw's mile amount, coupon title, creation, expiry and use dates, and a used flag. The
 * values arrive through the setters or the all-fields constructor and leave through the getters.
 */
package app.coupon.model;

/**
 * One past lottery draw (API-37), filled by LotteryHistoryList.
 */
public class LotteryHistory {

    public int kmile;
    public String createdOn;
    public String couponTitle;
    public String expireOn;
    public String usedOn;
    public boolean used;

    public LotteryHistory() {
    }

    /**
     * The parameter order differs from the field order: usedOn comes before couponTitle, and
     * expireOn comes last.
     */
    public LotteryHistory(final int kmile, final String createdOn, final String usedOn, final String couponTitle, final boolean used, final String expireOn) {
        this.kmile = kmile;
        this.createdOn = createdOn;
        this.usedOn = usedOn;
        this.couponTitle = couponTitle;
        this.used = used;
        this.expireOn = expireOn;
    }

    public void setKmile(final int kmile) { this.kmile = kmile; }
    public void setCreatedOn(final String createdOn) { this.createdOn = createdOn; }
    public void setCouponTitle(final String couponTitle) { this.couponTitle = couponTitle; }
    public void setExpireOn(final String expireOn) { this.expireOn = expireOn; }
    public void setUsedOn(final String usedOn) { this.usedOn = usedOn; }
    public void setUsed(final boolean used) { this.used = used; }

    /**
     * The getters use names other than the fields: getDate reads createdOn, getMile reads kmile
     * and getResult reads couponTitle.
     */
    public String getDate() { return this.createdOn; }
    public int getMile() { return this.kmile; }
    public String getResult() { return this.couponTitle; }
    public String getExpireDate() { return this.expireOn; }
    public String getUsedDate() { return this.usedOn; }
    public boolean isUsed() { return this.used; }
}
