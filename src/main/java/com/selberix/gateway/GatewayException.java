package com.selberix.gateway;

/**
 * Failure of a gateway: bad arguments, lost link, unknown message or member.
 */
public class GatewayException extends Exception {

	public GatewayException(String message) {
		super(message);
	}
}
