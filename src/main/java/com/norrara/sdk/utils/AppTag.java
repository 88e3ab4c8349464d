package com.norrara.sdk.utils;

/**
 * Log tag of the calling class: its simple name.
 */
public class AppTag {

    public static String getAppTag() {
        // Frame 0 is this method, frame 1 is its caller.
        String className = new Throwable().getStackTrace()[1].getClassName();
        String simpleName = className.substring(className.lastIndexOf('.') + 1);
        // Inner and lambda classes such as "Outer$1" are logged under the outer class's name.
        int inner = simpleName.indexOf('$');
        return inner < 0 ? simpleName : simpleName.substring(0, inner);
    }
}
