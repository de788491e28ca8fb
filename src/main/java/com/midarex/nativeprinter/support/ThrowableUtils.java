package com.midarex.nativeprinter.support;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

public final class ThrowableUtils {
    private ThrowableUtils() {
    }

    /**
     * Returns the root cause's class name and message. A cause cycle stops at the first repeat.
     */
    public static String unwrap(Throwable throwable) {
        if (throwable == null) {
            return "";
        }
        // Identity, not equals, so distinct throwables that compare equal are still followed.
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<Throwable, Boolean>());
        Throwable root = throwable;
        // add returns false on a repeat, ending a cause cycle at the first throwable seen twice.
        while (root.getCause() != null && seen.add(root)) {
            root = root.getCause();
        }
        String message = root.getMessage();
        // Gives, for example, "java.io.IOException: printer out of range", or just the class name
        // when there is no message.
        return message == null ? root.getClass().getName() : root.getClass().getName() + ": " + message;
    }
}
