/*
 * Callbacks for AbstractDatabaseLoader: onStart runs before a batch, and onResponseReceived gets
 * the batch results.
 */
package com.ca.x1146.database;

import java.util.List;

public abstract class ResponseReceiver {

	public abstract void onStart();

	public abstract void onResponseReceived(List responseList);

}
