/*
 * Base callback contract whose single no-argument method, invalidate, the other listener
 * interfaces inherit.
 */
package app.listener;

public interface Listener {
    void invalidate();
}
