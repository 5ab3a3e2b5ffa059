/* Stand-in for the org.corebounce bytecode library: only the members cgac calls; hands the class-file writing on to ASM. */
package org.corebounce.bytecode;

public final class Label {
	final org.objectweb.asm.Label l = new org.objectweb.asm.Label();

	Label() {
	}
}
