package app.store;

/**
 * What app.web.helpers.StoreHolder creates and keeps; it holds nothing else.
 */
public class Store {
}
