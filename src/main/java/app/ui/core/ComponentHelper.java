package app.ui.core;

/**
 * Helper that a BaseComponent subclass may set on its helper field; the tree uses no member of it.
 */
public class ComponentHelper {
}
