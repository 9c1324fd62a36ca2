/*
 * Unchecked exception that carries only a message to its superclass.
 */
package com.velnenix.forceblend.internal.querz.io;

public class MaxDepthReachedException extends RuntimeException {
	public MaxDepthReachedException(String msg) {
		super(msg);
	}
}
