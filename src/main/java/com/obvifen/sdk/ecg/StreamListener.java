/*
 * Declares callbacks for batched stream data and for a lost connection.
 */
package com.obvifen.sdk.ecg;

public interface StreamListener<T> {
    public void onStreamData(T[] data);
    public void connectionLoss();
}
