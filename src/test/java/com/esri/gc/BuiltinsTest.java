/*
 * Checks that the bytecode backend built from Builtins registers every builtin and that every
 * CGAEnvironment selector resolves against it.
 */
package com.esri.gc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.esri.lang.cga.CGAEnvironment;
import com.esri.lang.cga.backend.ByteCodeBackend;
import com.esri.lang.cga.backend.ByteCodeGenerator;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.junit.Test;

public class BuiltinsTest {
	/**
	 * Built once from Builtins and shared by both tests.
	 */
	private static final ByteCodeBackend BACKEND = ByteCodeBackend.getBackend(Builtins.class);

	@Test
	public void everyBuiltinIsRegistered() {
		// the backend stops registering at the first builtin it cannot convert, so each must be there
		for (Method m : Builtins.class.getDeclaredMethods()) {
			if (m.isSynthetic())
				continue;
			// Every declared method that is not synthetic must be static and native; the method
			// name is the failure message.
			assertTrue(m.getName(), Modifier.isStatic(m.getModifiers()) && Modifier.isNative(m.getModifiers()));
			// Methods whose names start with "_$" are checked for their modifiers only and are not
			// looked up.
			if (!m.getName().startsWith("_$"))
				assertNotNull(m.getName(), BACKEND.builtinDefinitions.get(ByteCodeGenerator.toCGAName(m.getName())));
		}
		// registered last, after the hand-made operators and the selector tables
		assertNotNull(BACKEND.builtinDefinitions.get("]"));
		assertEquals("uv.front", CGAEnvironment.getSelectors(BACKEND, CGAEnvironment.Selector.SETBACK)[5]);
	}

	@Test
	public void everySelectorFindsItsOperation() {
		// The environment has no resolver and empty source; only the backend is needed to resolve
		// selectors.
		CGAEnvironment env = new CGAEnvironment(null, BACKEND, "test", "");
		for (CGAEnvironment.Selector sel : CGAEnvironment.Selector.valuesro()) {
			assertNotNull(sel.toString(), sel.getSignature(env));
			assertNotNull(sel.toString(), env.getTypedDefintion(sel));
		}
	}
}
