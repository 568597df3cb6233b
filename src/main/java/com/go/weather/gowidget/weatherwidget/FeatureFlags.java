package com.go.weather.gowidget.weatherwidget;

public final class FeatureFlags {
    /**
     * Parsed from string literals: IS_ENABLED is true, IS_DEBUG and IS_TEST are false.
     */
    public static final boolean IS_DEBUG = Boolean.parseBoolean("false");
    public static final boolean IS_ENABLED = Boolean.parseBoolean("true");
    public static final boolean IS_TEST = Boolean.parseBoolean("false");
    /**
     * True for the full version, which is free of ads; the drawer then hides its "get the full
     * version" row. Nothing else marks the full version, so it follows the ad flag.
     */
    public static final boolean FREE = !IS_ENABLED;
}
