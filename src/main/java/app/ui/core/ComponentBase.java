/*
 * Keeps the id of the one layout resource a component is built on, fixed once at construction.
 */
package app.ui.core;

/**
 * Base of a component built on one layout resource; BaseComponent passes the layout's id up.
 */
public abstract class ComponentBase {
    protected final int layoutResId;

    protected ComponentBase(int layoutResId) {
        this.layoutResId = layoutResId;
    }
}
