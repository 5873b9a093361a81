package com.selberix.objects;

import java.util.EventListener;

/**
 * Receives the messages that the server writes while it runs a call.
 */
public interface MessageListener extends EventListener {

	void messageReceived(String message);
}
