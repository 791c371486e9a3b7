package com.lorbenor.master.lib;

/**
 * One-shot result of an asynchronous step. result may be null.
 */
public interface ResultInterface {
    void onResult(boolean success, Object result);
}
