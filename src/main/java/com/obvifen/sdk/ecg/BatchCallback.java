/*
 * Receives one group of items delivered from BatchBuffer's timer thread.
 */
package com.obvifen.sdk.ecg;

public interface BatchCallback<T> {
    public void onBatchReady(T[] items);
}
