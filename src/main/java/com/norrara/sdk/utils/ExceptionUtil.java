/*
 * Turns a throwable's full printed stack trace, causes included, into a String by writing it to an
 * in-memory buffer.
 */
package com.norrara.sdk.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtil {

    /**
     * The stack trace as text.
     */
    public static String exceptionToString(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
