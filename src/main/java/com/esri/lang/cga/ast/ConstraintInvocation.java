/*
 * Builds an invocation whose arguments are typed and checked against per-parameter value
 * constraints looked up by name and argument count. Arguments whose constraint set holds "~" or
 * "'" are wrapped in SelectorStr nodes. The wrapped list, not the typed list, is registered under
 * a signature built from the typed parameters. On any CGAException the invocation is removed from
 * the environment before the exception is rethrown.
 */
package com.esri.lang.cga.ast;

import com.esri.gc.Scale;
import com.esri.lang.cga.CGAException;
import com.esri.lang.cga.CGAFunctionEnvironment;
import com.esri.lang.cga.ICGAEnvironment;
import com.procedural.lang.cga.parser.CGAParser;
import com.procedural.lang.cga.parser.TreeUtilities;

import java.util.Set;

import org.antlr.runtime.tree.Tree;

/**
 * Invocation whose parameters may be constrained to selectors, including the relative selector forms
 * {@link #RELATIVE} and {@link #FLOATING_RELATIVE}. Relative selectors are represented via {@link SelectorStr}
 * instances.
 */
public final class ConstraintInvocation extends Invocation {

	/**
	 * Marker lists for relative and floating-relative selectors; the constructor detects these
	 * forms by whether a constraint set contains "'" or "~".
	 */
	public final static String[] RELATIVE = new String[] { "'", "" };
	public final static String[] FLOATING_RELATIVE = new String[] { "~", "'", "" };

	public ConstraintInvocation(ICGAEnvironment env, String name, Tree tree) throws CGAException {
		super(env, tree);
		try {
			handle(CGACommon.Event.CTOR_BEGIN);
			Constraints constraints = env.getValueConstraints(name, tree.getChildCount());
			params = new ITypedNode[tree.getChildCount()];
			ITypedNode[] strParams = new ITypedNode[params.length];

			for (int i = 0; i < strParams.length; i++) {
				// Selector children become string-typed expressions and every other child becomes
				// float-typed.
				ITypedNode.Type type = Sel.isSel(tree.getChild(i)) ? ITypedNode.Type.STR : ITypedNode.Type.FLOAT;
				params[i] = env.expression(type, tree.getChild(i), constraints.get(i));
				// The check comes after building the expression, so the NoSuchRule signature
				// includes the parameters typed so far; later slots of params are still null then.
				if (constraints.get(i) == null) {
					throw new CGAException.NoSuchRule(env,
							CGACommon.getSignature(name, ITypedNode.Type.SHAPE, params), tree);
				}
				if (!constraints.get(i).contains("~") && !constraints.get(i).contains("'")) // normal selector
					strParams[i] = params[i];
				else { // relative selector
					SelectorStr fun;
					// Only float literals and REL nodes are parsed directly. For them the float
					// parameter is also narrowed by Scale.toConstraint of the parsed selector
					// value. Any other expression is wrapped in a synthetic ID node over its tree
					// node.
					if (tree.getChild(i).getType() != CGAParser.FLT && tree.getChild(i).getType() != CGAParser.REL) {
						// implicit conversion to string via synthetic noop
						fun = new SelectorStr((CGAFunctionEnvironment) env,
								new TreeUtilities.Synthetic(params[i].getTreeNode(), "", CGAParser.ID), constraints
										.get(i));
						handle(CGACommon.Event.CTOR_END_ELSE, i, fun);
					} else {
						fun = new SelectorStr((CGAFunctionEnvironment) env, tree.getChild(i), constraints.get(i));
						params[i].setConstraint(Scale.toConstraint(fun.value));
						handle(CGACommon.Event.CTOR_END_IF, i, fun);
					}
					strParams[i] = fun;
				}
			}

			// NOTE: call invocation with *original* node
			Signature sig = CGACommon.getSignature(name, ITypedNode.Type.SHAPE, params);
			addInvocation(env, tree, sig, strParams);

			handle(CGACommon.Event.CTOR_END);

		} catch (CGAException ex) {
			// Keeps a failed construction from staying registered in the environment.
			env.removeInvocation(this);
			throw ex;
		}
	}

	/**
	 * True only for a non-null, non-empty set with none of the markers "~", "'" or "\\"; for
	 * example {"a","b"} gives true, and {"~","x"} gives false.
	 */
	public static boolean isConstraintIdentifier(Set<String> constraints) {
		return (constraints != null && !constraints.isEmpty() && !constraints.contains("~")
				&& !constraints.contains("'") && !constraints.contains("\\"));
	}

}
