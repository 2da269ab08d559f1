/*
 * Writes to the Android log at five levels and marks each entry with where the call came from.
 * Each method reads its caller's stack frame. It uses the given object's class name as the tag, or
 * the caller's class when the object is null, and puts the caller's method and line in front of
 * the message.
 */
package ru.priravik.ipc;

import android.os.Build;
import android.util.Log;

public abstract class Logger {

    public static String stripPackage(String name) {
        // For example, "ru.priravik.ipc.Logger" gives "Logger", and a name without a dot comes back
        // unchanged. A null name throws NullPointerException.
        int index = name.lastIndexOf('.');
        if (index != -1) {
            name = name.substring(index + 1, name.length());
        }
        return name;
    }

    public static void debug(Object object, String message) {

		// Index 0 is this method and index 1 is its caller. The lookup sits in each method itself
		// because moving it into a shared helper would make index 1 point back into this class.
		final StackTraceElement traceElement = new Throwable().getStackTrace()[1];
        final String source = traceElement.getClassName();
        // For a subclass instance that logs from code in its base class, the tag is the subclass
        // name, not the base class.
        final String tag = object == null ? source : object.getClass().getName();

		// With a null object the tag equals the caller class, so the text reads like "onCreate/12:
		// text". With an object of another class it reads like "MessengerService.onCreate/12:
		// text". A line number is negative when the frame has none.
		Log.d(tag,
              (tag.equals(source) ? "" : stripPackage(source) + '.')
            + traceElement.getMethodName() + '/'
            + traceElement.getLineNumber() + ": "
            + message
        );
    }

    public static void error(Object object, String message) {

		final StackTraceElement traceElement = new Throwable().getStackTrace()[1];
        final String source = traceElement.getClassName();
        final String tag = object == null ? source : object.getClass().getName();

		Log.e(tag,
              (tag.equals(source) ? "" : stripPackage(source) + '.')
            + traceElement.getMethodName() + '/'
            + traceElement.getLineNumber() + ": "
            + message
        );
    }

    public static void info(Object object, String message) {

		final StackTraceElement traceElement = new Throwable().getStackTrace()[1];
        final String source = traceElement.getClassName();
        final String tag = object == null ? source : object.getClass().getName();

		Log.i(tag,
              (tag.equals(source) ? "" : stripPackage(source) + '.')
            + traceElement.getMethodName() + '/'
            + traceElement.getLineNumber() + ": "
            + message
        );
    }

    public static void warn(Object object, String message) {

		final StackTraceElement traceElement = new Throwable().getStackTrace()[1];
        final String source = traceElement.getClassName();
        final String tag = object == null ? source : object.getClass().getName();

		Log.w(tag,
              (tag.equals(source) ? "" : stripPackage(source) + '.')
            + traceElement.getMethodName() + '/'
            + traceElement.getLineNumber() + ": "
            + message
        );
    }

    public static void wtf(Object object, String message) {

		final StackTraceElement traceElement = new Throwable().getStackTrace()[1];
        final String source = traceElement.getClassName();
        final String tag = object == null ? source : object.getClass().getName();

        // Log.wtf exists only from API level 8 (FROYO); older systems get the same text through
        // Log.e.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {

            Log.wtf(tag,
                   (tag.equals(source) ? "" : stripPackage(source) + '.')
                + traceElement.getMethodName() + '/'
                + traceElement.getLineNumber() + ": "
                + message
            );
        } else {

            Log.e(tag,
                    (tag.equals(source) ? "" : stripPackage(source) + '.')
                            + traceElement.getMethodName() + '/'
                            + traceElement.getLineNumber() + ": "
                            + message
            );
        }
    }
}
