/*
 * Stand-in for the HTTP part of the afinal library (net.tsz.afinal), which no package registry
 * serves: only the members that this app calls, written from those calls.
 */
package net.tsz.afinal.http;

/**
 * A running request; stop() ends it, and no event follows.
 */
public class HttpHandler<T> {
    private volatile boolean stopped = false;

    public void stop() {
        stopped = true;
    }

    public boolean isStop() {
        return stopped;
    }
}
