/*
 * Stand-in for the maker's logging library, which can't be had: only the members this project
 * calls, handing every line on to SLF4J. Warn and error lines carry their error code; a trailing
 * Throwable argument is logged as the exception, with its stack trace.
 */
package com.hikvision.ga.logger.log;

import org.slf4j.Logger;
import org.slf4j.helpers.MessageFormatter;

public class HikGaLogger {

    private final Logger logger;

    public HikGaLogger(Logger logger) {
        this.logger = logger;
    }

    public void debug(String format, Object... args) {
        logger.debug(format, args);
    }

    public void info(String format, Object... args) {
        logger.info(format, args);
    }

    public void warnWithErrorCode(String errorCode, String format, Object... args) {
        if (logger.isWarnEnabled()) {
            logger.warn(withCode(errorCode, format, args), thrown(args));
        }
    }

    public void errorWithErrorCode(String errorCode, String format, Object... args) {
        if (logger.isErrorEnabled()) {
            logger.error(withCode(errorCode, format, args), thrown(args));
        }
    }

    private static String withCode(String errorCode, String format, Object[] args) {
        return "[errorCode=" + errorCode + "] " + MessageFormatter.arrayFormat(format, args).getMessage();
    }

    private static Throwable thrown(Object[] args) {
        Object last = args.length > 0 ? args[args.length - 1] : null;
        return last instanceof Throwable ? (Throwable) last : null;
    }
}
