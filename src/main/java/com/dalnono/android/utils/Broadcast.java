/*
 * A static, in-process publish-subscribe registry keyed by filter string. broadcast calls every
 * receiver for that filter synchronously on the caller's thread. Using sets makes duplicate
 * registration a no-op and leaves delivery order unspecified.
 */
package com.dalnono.android.utils;

import android.content.Intent;

import java.util.HashMap;
import java.util.HashSet;

public class Broadcast {

	private static HashMap<String, HashSet<Receiver>> receivers = new HashMap<String, HashSet<Receiver>>();
	
	public static void registerReceiver(String filter, Receiver receiver) {
		HashSet<Receiver> r = receivers.get(filter);
		if (r == null) {
			r = new HashSet<Receiver>();
			receivers.put(filter, r);
		}
		r.add(receiver);
	}
	
	public static void broadcast(String filter, Intent msg) {
		HashSet<Receiver> r = receivers.get(filter);
		if (r != null) {
			// A receiver must not register or unregister under this filter while it is being
			// called, since that changes the set being iterated.
			for (Receiver rec : r) {
				rec.receive(filter, msg);
			}
		}
	}
	
	public static void unregisterReceiver(String filter, Receiver receiver) {
		HashSet<Receiver> r = receivers.get(filter);
		if (r != null) {
			r.remove(receiver);
		}
	}
	
	public static void unregisterReceiver(Receiver receiver) {
		for (HashSet<Receiver> r : receivers.values()) {
			r.remove(receiver);
		}
	}
}
