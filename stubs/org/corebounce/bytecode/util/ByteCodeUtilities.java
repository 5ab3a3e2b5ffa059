/* Stand-in for the org.corebounce bytecode library: only the members cgac calls; hands the class-file writing on to ASM. */
package org.corebounce.bytecode.util;

import org.corebounce.bytecode.JType;

public final class ByteCodeUtilities {
	private ByteCodeUtilities() {
	}

	/** The method descriptor, e.g. "(Ljava/lang/String;D)V". */
	public static String methodDescriptorStr(JType ret, JType[] params) {
		StringBuilder sb = new StringBuilder("(");
		for (JType p : params)
			sb.append(p);
		return sb.append(')').append(ret).toString();
	}
}
