/*
 * Holds one FragmentStack in a static field, so every caller shares it whatever instance
 * getInstance returns; getConfig gives null until setConfig runs.
 */
package app.managers;

import app.fragment.FragmentStack;

public class ConfigHolder {
    private static ConfigHolder instance = null;

    private static FragmentStack config;

    public static FragmentStack getConfig() {
        return config;
    }

    public static ConfigHolder getInstance() {
        if (instance == null) {
            instance = new ConfigHolder();
        }
        return instance;
    }

    public static void setConfig(FragmentStack config) {
        ConfigHolder.config = config;
    }
}
