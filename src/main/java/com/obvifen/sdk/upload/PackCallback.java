/*
 * Receives each finished pack with its recording identity and index.
 */
package com.obvifen.sdk.upload;

public interface PackCallback {
	void onPackComplete( String hwID, long uid, long ecgID, int index, byte[] data );
}
