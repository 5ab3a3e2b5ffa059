/* Stand-in for the org.corebounce utility library: only the members cgac calls. */
package org.corebounce.rcp;

public final class Trace {
	private Trace() {
	}

	/** When on, writes the calling method to the trace stream. */
	public static void m(boolean on) {
		if (on) {
			StackTraceElement caller = new Throwable().getStackTrace()[1];
			Log.getOutStream("trace").println("TRACE " + caller.getClassName() + "." + caller.getMethodName());
		}
	}
}
