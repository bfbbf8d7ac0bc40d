// Stand-in for the Taurus framework's logger: hands each call to slf4j, which takes the {}
// placeholders and a trailing Throwable.
package com.taurus.core.util;

import org.slf4j.LoggerFactory;

public class Logger {
    private final org.slf4j.Logger log;

    private Logger(Class<?> type) { log = LoggerFactory.getLogger(type); }

    public static Logger getLogger(Class<?> type) { return new Logger(type); }

    public void debug(String format, Object... args) { log.debug(format, args); }

    public void info(String format, Object... args) { log.info(format, args); }

    public void warn(String format, Object... args) { log.warn(format, args); }

    public void error(String format, Object... args) { log.error(format, args); }
}
