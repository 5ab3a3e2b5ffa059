/* Stand-in for the org.corebounce bytecode library: only the members cgac calls; hands the class-file writing on to ASM. */
package org.corebounce.bytecode;

public final class LocalVariableInfo {
	final JType type;
	final String name;
	final int slot;

	LocalVariableInfo(JType type, String name, int slot) {
		this.type = type;
		this.name = name;
		this.slot = slot;
	}
}
