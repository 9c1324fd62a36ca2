// Stand-in for the Fabric Loader API: a language adapter's failure.
package net.fabricmc.loader.api;

public class LanguageAdapterException extends Exception {
	public LanguageAdapterException(String message) {
		super(message);
	}
}
