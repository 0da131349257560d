/*
 * An on/off setting with a text value; a new one is enabled with an empty value, and only the
 * enabled flag can be read back.
 */
package app.coupon.model;

public class Setting {

    private String value;
    private boolean enabled;

    public Setting() {
        this.value = "";
        this.enabled = true;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(final boolean enabled) { this.enabled = enabled; }

    public void setValue(final String value) {
        this.value = value;
    }
}
