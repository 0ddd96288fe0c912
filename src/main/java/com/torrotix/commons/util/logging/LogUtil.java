/*
 * Sends a message to a log4j logger at TRACE, but only when that logger has TRACE enabled.
 */
package com.torrotix.commons.util.logging;

import org.apache.log4j.Logger;

/**
 * Logging helpers.
 */
public class LogUtil
{
    /**
     * Log a message at TRACE level, only when TRACE is enabled for the logger.
     *
     * @param log the logger
     * @param message the message
     */
    public static void logTrace(Logger log, String message)
    {
        // The caller has already built the message, so this check skips only the trace call.
        if (log.isTraceEnabled()) {
            log.trace(message);
        }
    }


    /**
     * Prevent instances.
     */
    private LogUtil()
    {
    }
}
