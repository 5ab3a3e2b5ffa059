/* Stand-in for the org.corebounce bytecode library: only the members cgac calls; hands the class-file writing on to ASM. */
package org.corebounce.bytecode;

public final class CPEString extends CPEntry {
	CPEString(int poolIndex, String value) {
		super(poolIndex, value);
	}
}
