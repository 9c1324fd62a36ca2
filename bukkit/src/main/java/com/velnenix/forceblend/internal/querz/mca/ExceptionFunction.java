/*
 * Functional interface for a one-argument function that may throw a checked exception.
 */
package com.velnenix.forceblend.internal.querz.mca;

@FunctionalInterface
public interface ExceptionFunction<T, R, E extends Exception> {

    R accept(T t) throws E;
}
