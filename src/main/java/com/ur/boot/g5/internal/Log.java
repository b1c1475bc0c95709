package com.ur.boot.g5.internal;

import org.osgi.framework.BundleContext;

/**
 * Writes each message as one line to standard output, where the person who started the
 * framework reads it. Nothing is written after stop().
 */
public class Log {

    private final String prefix;
    private volatile boolean stopped = false;

    public Log(final BundleContext bundleContext) {
        this.prefix = "[" + bundleContext.getBundle().getSymbolicName() + "] ";
    }

    public void log(final String message) {
        if (!stopped) {
            System.out.println(prefix + message);
        }
    }

    public void stop() {
        stopped = true;
    }

}
