package com.esri.lang.cga.ast;

import com.esri.lang.cga.CGAException;
import com.esri.lang.cga.CGAFunctionEnvironment;
import com.esri.lang.cga.ICGAEnvironment;
import com.procedural.lang.cga.parser.TreeUtilities;

import org.antlr.runtime.tree.Tree;
import org.corebounce.collections.RefList;
import org.corebounce.io.XFile;

/**
 * An 'Invocation' represents a reference to a rule (or operation). There is one referent per style the invocation is resolved in.
 */
public class Invocation extends OpOrCallReference<RuleInstance> implements IInvocation {

	protected Invocation(ICGAEnvironment environment, Tree node) throws CGAException.NoSuchStyle {
		super((CGAFunctionEnvironment) environment, node);
		setStyles((CGAFunctionEnvironment) environment, TreeUtilities.stripText(node));
		environment.addInvocation(this);
	}

	/**
	 * Builds a rule or operation call: resolves styles, builds the argument expressions with the
	 * callee's value constraints, then binds one referent per style.
	 */
	public Invocation(CGAFunctionEnvironment env, String name, Tree treeNode) throws CGAException {
		super(env, treeNode);
		handle(CGACommon.Event.CTOR1_BEGIN);

		String str = setStyles(env, TreeUtilities.stripText(treeNode));

		if (treeNode.getChildCount() != 0) {
			// call has arguments
			params = new ITypedNode[treeNode.getChildCount()];
			final Constraints constraints = env.getValueConstraints(str, treeNode.getChildCount());
			for (int i = 0; i < params.length; i++)
				params[i] = env.expression(ITypedNode.Type.UNKNOWN, treeNode.getChild(i), constraints.get(i));
		} else {
			params = TypedNode.EMPTY_CGATypedNodeA;
		}

		((ICGAEnvironment)env).addInvocation(this);

		// non-builtin calls are resolved with the current scope prefix
		Signature signature = CGACommon.getSignature(str, ITypedNode.Type.SHAPE, params);
		// Builtins are looked up by bare name; user rules get the current scope prefix, so "X"
		// inside prefix "a." resolves as "a.X".
		if (!env.isBuiltin(signature))
			signature = CGACommon.getSignature(env.getCurrentScopePrefix() + str, ITypedNode.Type.SHAPE, params);

		addInvocation((ICGAEnvironment)env, treeNode, signature, getParams());

		// note uses of print and report
		final Signature referentSignature = getFirstReferent().getSignature();
		// Only the one-argument print and the two-argument report set these flags.
		if (referentSignature.getName().equals("print") && referentSignature.getParamCount() == 1)
			env.setHasPrint();
		if (referentSignature.getName().equals("report") && referentSignature.getParamCount() == 2)
			env.setHasReport();

		handle(CGACommon.Event.CTOR1_END);
	}
	
	/**
	 * Imports start with an empty referent list filled per style; otherwise the environment's
	 * vtable for the signature is reused.
	 */
	protected void addInvocation(ICGAEnvironment env, Tree node, Signature signature, ITypedNode[] nodes) throws CGAException {
		setReferents(scope instanceof Import ? new RefList<RuleInstance>(RuleInstance.CLS_RuleInstance) : env.getVTable(signature));

		for (int i = 0; i < styles.length; i++) {
			Style style = styles[i];
			try {
				setReferent(i, style.getRuleOrShapeOp(signature, node));
				// Builtin-ness and leaf status are decided from the first style only, which
				// assumes all styles agree.
				if (i == 0) {// i.e. first time through loop
					if (getReferent(i).isBuiltin()) { // call is an operation
						// narrow selector string parameters to the operation's parameter constraints
						for (int j = 0; j < params.length; j++) {
							if (params[j] instanceof SelectorStr) {
								params[j] = narrowSelectorStr((SelectorStr) params[j], i, j);
							}
						}
					} else {
						// the current definition invokes a rule, so it is not a leaf rule
						env.getCurrentDefinition().definition.isLeaf = false;
					}
				}
				handle(CGACommon.Event.ADD_INVOCATION, 0, nodes);
			} catch (CGAException.NoSuchRule ex) {
				// no rule with this signature yet: add a definition in this style and resolve again
				handle(CGACommon.Event.NO_SUCH_RULE_BEGIN);

				// temporarily switch to the style so the definition is added to it
				final Style oldStyle = env.getAndSetCurrentStyle(style);
				try {
					env.addDefinition(new Definition(env, node, signature));
					setReferent(i, style.getRuleOrShapeOp(signature, node));
					handle(CGACommon.Event.ADD_INVOCATION, 0, nodes);
				} finally {
					env.getAndSetCurrentStyle(oldStyle);
					handle(CGACommon.Event.NO_SUCH_RULE_END);
				}
			} catch (CGAException ex) {
				// Unregisters the invocation before rethrowing so the environment holds no
				// half-resolved call.
				env.removeInvocation(this); // this invocation isn't valid
				throw ex;
			}
		}
	}

	/**
	 * Converts a selector string parameter into one with the parameter constraints of the referenced operation's signature.
	 */
	protected SelectorStr narrowSelectorStr(SelectorStr selector, final int i, final int j) throws CGAException.IllegalParameter {
		return new SelectorStr(selector, getReferent(i).getSignature().getParamConstraints().get(j));
	}

	public XFile getDefiningFile() {
		// Builtins have no defining file and give null.
		return getFirstReferent().isBuiltin() ? null : getFirstReferent().definition.getDefiningFile();
	}

	public boolean evalBool() throws CGAException.IllegalType, CGAException.CannotEvaluate {
		throw new CGAException.CannotEvaluate(env, getTreeNode());
	}
	public double evalFloat() throws CGAException.IllegalType, CGAException.CannotEvaluate {
		throw new CGAException.CannotEvaluate(env, getTreeNode());
	}
	public String evalStr() throws CGAException.IllegalType, CGAException.CannotEvaluate {
		throw new CGAException.CannotEvaluate(env, getTreeNode());
	}
	public ITypedNode[] getParams() {
		return this.params;
	}
	public RuleInstance getOp() {
		return getFirstReferent();
	}
	
}
