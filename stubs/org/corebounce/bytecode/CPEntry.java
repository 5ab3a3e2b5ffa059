/* Stand-in for the org.corebounce bytecode library: only the members cgac calls; hands the class-file writing on to ASM. */
package org.corebounce.bytecode;

/**
 * A constant-pool entry; its index is the one ASM handed out and never changes. For a UTF8 entry
 * stringValue() is the text, for a member reference the member name, for a string constant the
 * string.
 */
public class CPEntry {
	public final int poolIndex;
	final String value;

	CPEntry(int poolIndex, String value) {
		this.poolIndex = poolIndex;
		this.value = value;
	}

	public String stringValue() {
		return value;
	}
}
