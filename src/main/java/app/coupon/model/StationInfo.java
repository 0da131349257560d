/*
 * A plain record shared by stations and by the announces of the information lists. The
 * constructors fill only station fields, while announce fields are set by direct assignment. The
 * three constructors leave different fields unset, so a field's value depends on which one built
 * the instance.
 */
package app.coupon.model;

public class StationInfo {

    public String name;
    public String kana;
    public String address;
    public String region;
    public int status;
    public String kind;
    public int sortOrder;
    public int zoneId;
    public int platformCount;
    public String phone;
    public String code;
    // An announce of the information lists (CategoryList)
    public int id;
    public int favoriteCount;
    public int isFavorite;
    public int readState;
    public String title;
    public String description;
    public String publishedAt;
    public String announceCode;

    /**
     * Only name and kana start empty; every other reference field is null.
     */
    public StationInfo() {
        this.name = "";
        this.kana = "";
    }

    /**
     * Builds a short entry from sort order, name, address and phone; kana, region, kind and code
     * stay null, and the numbers other than sortOrder stay 0.
     */
    public StationInfo(final int sortOrder, final String name, final String address, final String phone) {
        this.sortOrder = sortOrder;
        this.name = name;
        this.address = address;
        this.phone = phone;
    }

    /**
     * Sets every station field except phone and code, which stay null; in the parameter list
     * address comes before kana, unlike the field order.
     */
    public StationInfo(final String name, final String address, final String kana, final String region, final int status, final String kind, final int sortOrder, final int zoneId, final int platformCount) {
        this.kana = kana;
        this.address = address;
        this.name = name;
        this.region = region;
        this.status = status;
        this.kind = kind;
        this.sortOrder = sortOrder;
        this.zoneId = zoneId;
        this.platformCount = platformCount;
    }

    public int getZoneId() {
        return this.zoneId;
    }

    public int getSortOrder() {
        return this.sortOrder;
    }

    public int getPlatformCount() {
        return this.platformCount;
    }

    public String getAddress() {
        return this.address;
    }

    public String getPhone() {
        return this.phone;
    }

    public String getRegion() {
        return this.region;
    }

    public int getStatus() {
        return this.status;
    }

    public String getKind() {
        return this.kind;
    }

    public String getName() {
        return this.name;
    }


    public void setStatus(final int status) {
        this.status = status;
    }
}
