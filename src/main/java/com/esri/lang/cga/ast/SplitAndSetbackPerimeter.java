/*
 * Builds the AST node for a split-and-setback invocation from its parse tree. It picks a one- or
 * three-parameter form and type-checks the parameters. It then builds a root split node for the
 * split scopes and a combine split node for the remainder, and finally flattens the params, the
 * repeat node and both nodes' children into childNodes, re-parenting each under this node.
 */
package com.esri.lang.cga.ast;

import com.esri.gc.Scale;
import com.esri.lang.cga.CGAEnvironment;
import com.esri.lang.cga.CGAException;
import com.esri.lang.cga.CGAFunctionEnvironment;
import com.esri.lang.cga.ICGAEnvironment;
import com.procedural.lang.cga.parser.TreeUtilities;

import java.util.EnumSet;

import org.antlr.runtime.tree.Tree;

public final class SplitAndSetbackPerimeter extends AbstractSplit implements IInvocation {

	private final OperationInstance op;

	private final CGAEnvironment.Selector selector;

	private final AbstractSplitNode remainderSplitNode;

	public SplitAndSetbackPerimeter(ICGAEnvironment env, Tree splitNode) throws CGAException {
		super(env, splitNode);
		// If child 1 is the closing parenthesis, only the scalar was given, which is SPLIT_SETB_1
		// with one param. Otherwise children 1 and 2 hold a float and a boolean array, which is
		// SPLIT_SETB_2 with three params.
		this.selector = TreeUtilities.stripText(splitNode.getChild(1)).equals(")") ? CGAEnvironment.Selector.SPLIT_SETB_1
				: CGAEnvironment.Selector.SPLIT_SETB_2;
		final int paramLength = selector == CGAEnvironment.Selector.SPLIT_SETB_1 ? 1 : 3;
		this.params = new ITypedNode[paramLength];
		Tree scalarNode = splitNode.getChild(0);
		// token type 77 marks a relative scalar
		this.params[0] = env.expressionWithTypes(EnumSet.of(ITypedNode.CGAType.FLOAT),
				scalarNode.getType() == 77 ? scalarNode.getChild(0) : scalarNode, null);
		// The wrapper of a relative scalar is removed before typing, so this constraint is where
		// the relative or absolute choice is kept.
		this.params[0].setConstraint(scalarNode.getType() == 77 ? Scale.REL : Scale.ABS);
		if (paramLength == 3) {
			this.params[1] = env.expressionWithTypes(EnumSet.of(ITypedNode.CGAType.FLOAT), splitNode.getChild(1), null);
			this.params[2] = env.expressionWithTypes(EnumSet.of(ITypedNode.CGAType.BOOLA), splitNode.getChild(2), null);
		}
        final int chilldrenCount = splitNode.getChildCount();
        // A last child of type 64 or 16 sets the unified-scope flag, which changes both the root
        // split arguments and the remainder offset.
        int lastScopeChildren = splitNode.getChild(chilldrenCount - 1).getType();
		
        final boolean lastChildrenIsAUnifiedPerimeterScope = (lastScopeChildren == 64 || lastScopeChildren == 16) ? true
				: false;

		this.op = env.getOperationInstance(selector);
		// The third argument is paramLength + 1, which is 2 for SPLIT_SETB_1 and 4 for
		// SPLIT_SETB_2. The fourth is 1 with a unified last scope and 0 without.
		this.splitNode = new RootSplitNode(this, env, paramLength + 1,
				lastChildrenIsAUnifiedPerimeterScope ? 1 : 0, splitNode, true);

        // A last child of type 16 is reported as an unexpected token, '=', after the root split
        // node is built.
        if (lastScopeChildren == 16) {
			throw new CGAException.UnexpectedToken((CGAFunctionEnvironment) env, splitNode
					.getChild(chilldrenCount - 1), "=");
		}

		Tree remainderNode = splitNode.getChild(chilldrenCount - 1);
		String codomainShapeName = TreeUtilities.stripText(remainderNode.getChild(0));
		// A remainder whose first child reads shape is rejected as an illegal selector.
		if (codomainShapeName.equals("shape")) {
			throw new CGAException.IllegalParameter(env, "Illegal Selector: '" + codomainShapeName + "'", remainderNode
					.getChild(0));
		}
        // A unified last scope is excluded from the remainder range, so the offset is the child
        // count minus one. For example, 6 children give an offset of 5.
        final int rangeScopeOffset = lastChildrenIsAUnifiedPerimeterScope ? chilldrenCount - 1 : chilldrenCount;
        this.remainderSplitNode = new CombineSplitNode(env, splitNode, selector,
                rangeScopeOffset);
		// This must come last because it reads both splitNode and remainderSplitNode.
		this.updateChildNodes();
	}

	public ITypedNode[] getParams() {
		return params;
	}

	public OperationInstance getOp() {
		return op;
	}

	public CGAEnvironment.Selector getSelector() {
		return selector;
	}

	public AbstractSplitNode getRemainderSplitNode() {
		return remainderSplitNode;
	}

	@Override
	protected void updateChildNodes() {
		// The length is one slot per param, one for the repeat node, then every split child and
		// every remainder child. For example, 3 params, 2 split children and 1 remainder child
		// give 7.
		final int len = params.length + 1 + splitNode.children.length + remainderSplitNode.children.length;
		if (len > 0) {
			childNodes = new CGANode[len];
			int i = 0;
			for (; i < params.length; ++i) {
				childNodes[i] = (CGANode) params[i];
				childNodes[i].setParentNode(this);
			}
			if (i < len) {
				// set the repeat node
				childNodes[i] = ((RootSplitNode) splitNode).repeatNode;
				childNodes[i].setParentNode(this);
				
				// then the split children followed by the remainder children
				++i;
				for (int j = 0; j < splitNode.children.length; ++j) {
					childNodes[i] = splitNode.children[j];
					childNodes[i].setParentNode(this);
					++i;
				}
				for (int j = 0; j < remainderSplitNode.children.length; ++j) {
					childNodes[i] = remainderSplitNode.children[j];
					childNodes[i].setParentNode(this);
					++i;
				}
			}
		} else {
			childNodes = EMPTY_CGANodeA;
		}
	}
}
