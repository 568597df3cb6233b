/*
 * Holds an attribute table built by hand. Each entry's position is the index at which
 * CirclePageIndicator reads that attribute's value, so an entry can only be added or moved if
 * those indexes change with it.
 */
package com.go.weather.gowidget.weatherwidget;

/**
 * Resource tables the app builds itself.
 */
public final class AppResources {

    private AppResources() {
    }

    /**
     * Holds attribute arrays only. Like the outer class, it cannot be instantiated.
     */
    public static final class Styleable {

        /**
         * The attributes CirclePageIndicator reads, in the order of the indexes it reads them by:
         * 0 orientation, 1 background, 2 centered, 3 fillColor, 4 pageColor, 5 radius, 6 snap,
         * 7 strokeColor, 8 strokeWidth.
         */
        public static final int[] CirclePageIndicator = {
                android.R.attr.orientation,
                android.R.attr.background,
                R.attr.centered,
                R.attr.fillColor,
                R.attr.pageColor,
                R.attr.radius,
                R.attr.snap,
                R.attr.strokeColor,
                R.attr.strokeWidth
        };

        private Styleable() {
        }
    }
}
