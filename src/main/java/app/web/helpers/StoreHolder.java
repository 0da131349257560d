/*
 * Creates its own Store when constructed and keeps it privately.
 */
package app.web.helpers;

import app.store.Store;

public class StoreHolder {
    private Store store = new Store();
}
