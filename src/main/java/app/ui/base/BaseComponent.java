/*
 * Abstract base that passes a layout resource id up to ComponentBase and gives subclasses a
 * ComponentHelper field.
 */
package app.ui.base;

import app.ui.core.ComponentBase;
import app.ui.core.ComponentHelper;

public abstract class BaseComponent extends ComponentBase {
    protected ComponentHelper helper;

    protected BaseComponent(int layoutResId) {
        super(layoutResId);
    }
}
