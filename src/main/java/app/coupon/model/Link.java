/*
 * Holds one link's title, target URL, image URL, pixel size and publish time. Only the title and
 * the two URLs have getters.
 */
package app.coupon.model;

/**
 * One banner link of the links page (API-19), filled by LinkList.
 */
public class Link {

    public int pageId;
    public String title;
    public String imageUrl;
    public int imageHeightPx;
    public int imageWidthPx;
    public String url;
    public String publishedAt;

    /**
     * Leaves every field at its default so the caller can fill the fields directly.
     */
    public Link() {
    }

    /**
     * The parameter order differs from the field order. pageId is not set here and stays 0.
     */
    public Link(final String imageUrl, final String title, final String url, final String publishedAt, final int imageWidthPx, final int imageHeightPx) {
        this.imageUrl = imageUrl;
        this.title = title;
        this.url = url;
        this.publishedAt = publishedAt;
        this.imageWidthPx = imageWidthPx;
        this.imageHeightPx = imageHeightPx;
    }

    public String getTitle() {
        return this.title;
    }

    public String getUrl() {
        return this.url;
    }

    public String getImageUrl() {
        return this.imageUrl;
    }
}
