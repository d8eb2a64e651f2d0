/*
 * Stand-in for the HTTP part of the afinal library (net.tsz.afinal), which no package registry
 * serves: only the members that this app calls, written from those calls.
 */
package net.tsz.afinal.http;

/**
 * The events of one request, called on the main thread.
 */
public abstract class AjaxCallBack<T> {

    /**
     * count bytes in all, current of them received so far.
     */
    public void onLoading(long count, long current) {
    }

    public void onSuccess(T t) {
    }

    /**
     * errorNo is the HTTP status code, or 0 when no answer came.
     */
    public void onFailure(Throwable t, int errorNo, String strMsg) {
    }
}
