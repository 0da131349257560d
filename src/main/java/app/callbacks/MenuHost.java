package app.callbacks;

import callbacks.PushFilter;

/**
 * A screen of the sliding-menu shell: it is offered each push payload first (PushFilter).
 */
public interface MenuHost extends PushFilter {
}
