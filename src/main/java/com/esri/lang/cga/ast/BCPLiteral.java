/*
 * Builds the boolean literal that a combine split node uses to choose subcomponents, in one of two
 * forms: an isTagged call, or a bare selector name. The static qualifies check is run on a tree
 * node first. It accepts the node only inside a Comp or Setback selector scope, and only when the
 * node is the split's first child or sits under logical operators leading there. The constructor
 * then takes the node's stripped text and fills the fields for whichever form it matched.
 */
package com.esri.lang.cga.ast;

import com.esri.gc.Comp;
import com.esri.gc.Setback;
import com.esri.gc.SubcomponentSelector;
import com.esri.lang.cga.CGAEnvironment;
import com.esri.lang.cga.CGAException;
import com.esri.lang.cga.CGAFunctionEnvironment;
import com.esri.lang.cga.ICGAEnvironment;
import com.esri.lang.cga.backend.ByteCodeGenerator;
import com.procedural.lang.cga.parser.TreeUtilities;

import java.util.EnumSet;

import org.antlr.runtime.tree.Tree;
import org.corebounce.util.EnumUtilities;

/**
 * Parser node for a selector or isTagged literal inside a combine split node
 */
public class BCPLiteral extends Literal {

	/**
	 * Every instance reports this one boolean signature, whichever form it holds.
	 */
	private static final Signature SIGNATURE	= Signature.create(CGAType.BOOL, "#bcp_literal");
	private static final String IS_TAGGED_FUNC_NAME = "isTagged";

	/**
	 * For isTagged this is the optional selector given as the second argument, or none when it is
	 * absent; otherwise it is the selector looked up from the node's own text.
	 */
	public final Enum<?>				constraint;
	public final ITypedNode				stringExpr;
	public final boolean				isTag;
	
	/**
	 * Holds the tag string expression as the only child in the isTagged form and is empty
	 * otherwise, so tree walks reach that expression.
	 */
	private final CGANode[]				childNodes;

	/**
	 * Constructs new literal parse tree node.
	 * @param env	environment in which it is parsed
	 * @param tree	the parse tree to parse
	 */
	public BCPLiteral(ICGAEnvironment env, Tree tree) throws CGAException {
		super((CGAFunctionEnvironment)env, CGAType.BOOL, tree);
		
		final String stripText = TreeUtilities.stripText(tree);
		
		this.isTag = stripText.equals(IS_TAGGED_FUNC_NAME);
		if (isTag) {
			stringExpr	= env.expressionWithTypes(EnumSet.of(CGAType.STR), tree.getChild(0), null);
			if (tree.getChildCount() > 1) {
				final String selStr = TreeUtilities.stripText(tree.getChild(1));
				// The selector text is converted with toJavaName before the lookup; an unknown
				// name gives null and fails, and an explicit none is rejected too, because none
				// marks an absent argument.
				constraint = EnumUtilities.valueOf(SubcomponentSelector.class, ByteCodeGenerator.toJavaName(selStr));
				if ( constraint == null || constraint == SubcomponentSelector.none ) {
					throw new CGAException.IllegalParameter(env, "Illegal Selector: '" + selStr + "'", treeNode.getChild(1) );
				}
			} else {
				constraint = SubcomponentSelector.none;
			}
			childNodes		= new CGANode [1];
			childNodes[0]	= (CGANode) stringExpr;
			childNodes[0].setParentNode(this);
		} else {
			// The assert relies on qualifies having already found this name in the current scope.
			constraint = env.getSelector(env.getCurrentSelector(), stripText);
			assert constraint != null;
			
			childNodes	= EMPTY_CGANodeA;
			stringExpr	= null;
		}		
	}
	
	@Override
	public CGANode[] getChildNodes() {
		return childNodes;
	}		

	@Override
	public Signature getSignature() {
		return SIGNATURE;
	}

	@Override
	public EnumSet<CGAType> getPossibleTypes() {
		return EnumSet.of(CGAType.BOOL);
	}
	
	@SuppressWarnings("rawtypes")
	public static boolean qualifies( ICGAEnvironment env, Tree node ) throws CGAException.UnexpectedToken {
		final CGAEnvironment.Selector	scope	= env.getCurrentSelector();
		
		// Any other selector class, or no scope at all, yields false.
		if ( scope != null && ( scope.getSelClass() == Comp.class || scope.getSelClass() == Setback.class ) ) {
			final String name = TreeUtilities.stripText(node);
			
			// isTagged needs one or two arguments, and must either be the split's first child
			// directly or lie under a chain of logical operators that ends there.
			if (name.equals(IS_TAGGED_FUNC_NAME) && (node.getChildCount() == 1 || node.getChildCount() == 2) 
					&& (isNodeInCombineSplitNode(node) || isLogicalNodeInCombineSplitNode(node.getParent()))) {
				return true;
			}
			
			final Enum namespace = env.getSelector( scope, name );
			// A bare selector must take no arguments, and its parent must be a logical operator
			// node that leads up to the split.
			final boolean qualified = namespace != null && node.getChildCount() == 0 && isLogicalNodeInCombineSplitNode(node.getParent());
			if ( qualified && scope.getSelClass() == Setback.class && namespace == Setback.remainder ) {
				// the remainder selector is not accepted here
				throw new CGAException.UnexpectedToken( (CGAFunctionEnvironment) env, node );
			}
			return qualified;
		}
		return false;
	}
	
	private static boolean isNodeInCombineSplitNode( Tree node ) {
		// Only the first child of the split counts; a node in any other child position gives
		// false.
		return CGACommon.isCombineSplitNode(node.getParent()) && node.getParent().getChild(0) == node;
	}
	
	private static boolean isLogicalNodeInCombineSplitNode( Tree node ) {
		final int type = node.getType();
		// parser token types of the logical operator nodes
		if ( type == 4 || type == 71 || type == 66 ) {
			// Recurses upward through nested operators, so a selector under an inner operator,
			// under an outer one that is the split's first child, still qualifies.
			return isNodeInCombineSplitNode(node) || isLogicalNodeInCombineSplitNode(node.getParent());
		}
		return false;
	}
}
