/* Stand-in for the org.corebounce bytecode library: only the members cgac calls; hands the class-file writing on to ASM. */
package org.corebounce.bytecode;

public final class CPEMethodRef extends CPEntry {
	final String owner;
	final String desc;

	CPEMethodRef(int poolIndex, String owner, String name, String desc) {
		super(poolIndex, name);
		this.owner = owner;
		this.desc = desc;
	}
}
