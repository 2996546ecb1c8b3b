/*
 * Callback for Broadcast, given the filter it matched and the intent.
 */
package com.dalnono.android.utils;

import android.content.Intent;

public interface Receiver {
	void receive(String filter, Intent i);
}
