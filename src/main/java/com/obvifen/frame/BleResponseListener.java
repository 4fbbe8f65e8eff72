/*
 * Callback pair receiving a parsed BleResponse on success or failure.
 */
package com.obvifen.frame;

public interface BleResponseListener {
    public void success(BleResponse resp);

    public void fail(BleResponse resp);
}
