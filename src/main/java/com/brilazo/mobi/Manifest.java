/*
 * Permission names kept as string constants inside a nested class, for code to reference.
 */
package com.brilazo.mobi;

public final class Manifest {
    public static final class permission {
        public static final String BAIDU_LOCATION_SERVICE="android.permission.BAIDU_LOCATION_SERVICE";
        public static final String JPUSH_MESSAGE="com.brilazo.mobi.permission.JPUSH_MESSAGE";
    }
}
