/* Stand-in for the org.corebounce utility library: only the members cgac calls. */
package org.corebounce.rcp;

import java.io.PrintStream;

/** Writes warnings and errors, with their exceptions' stack traces, to standard error. */
public final class Log {
	private final String name;

	private Log(String name) {
		this.name = name;
	}

	/** A log named after the owner's class. */
	public static Log get(Object owner) {
		return new Log(owner instanceof Class ? ((Class<?>) owner).getName() : owner.getClass().getName());
	}

	/** The stream trace output goes to: standard error. */
	public static PrintStream getOutStream(String channel) {
		return System.err;
	}

	public void warning(Throwable t) {
		print("WARNING", null, t);
	}

	public void warning(String message, Throwable t) {
		print("WARNING", message, t);
	}

	public void severe(String message, Throwable t) {
		print("SEVERE", message, t);
	}

	/** Like severe; there is no dialog to skip here. */
	public void severeNoDialog(Throwable t) {
		print("SEVERE", null, t);
	}

	private void print(String level, String message, Throwable t) {
		System.err.println(level + " [" + name + "] " + (message != null ? message : String.valueOf(t)));
		if (t != null) t.printStackTrace(System.err);
	}
}
