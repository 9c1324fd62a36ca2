/*
 * Functional interface for a two-argument function that may throw a checked exception.
 */
package com.velnenix.forceblend.internal.querz.io;

@FunctionalInterface
public interface ExceptionBiFunction<T, U, R, E extends Exception> {
	R accept(T t, U u) throws E;
}
