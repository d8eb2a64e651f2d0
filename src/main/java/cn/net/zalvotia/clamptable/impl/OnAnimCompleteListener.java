package cn.net.zalvotia.clamptable.impl;

/**
 * Called when the ripple of the list entry at index has finished.
 */
public interface OnAnimCompleteListener {

    void OnAnimComplete(int index);
}
