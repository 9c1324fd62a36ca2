/*
 * Functional interface for a three-argument consumer that may throw a checked exception.
 */
package com.velnenix.forceblend.internal.querz.io;

@FunctionalInterface
public interface ExceptionTriConsumer<T, U, V, E extends Exception> {
	void accept(T t, U u, V v) throws E;
}
