package com.pellabex.tether;

/**
 * Plain log lines: information on stdout, errors with their stack trace on stderr.
 */
class Logger {
    static void info(String message) {
        System.out.println(message);
    }

    static void info(Object message) {
        info(String.valueOf(message));
    }

    static void err(Throwable error) {
        error.printStackTrace();
    }
}
