/*
 * Holds a user id; the default constructor leaves it null, and the other constructor sets only the
 * id.
 */
package app.coupon.model;

public class AppUser {

    private String userId;
    private String name;

    public AppUser() {
        this.name = "";
    }

    public AppUser(final String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return this.userId;
    }
}
