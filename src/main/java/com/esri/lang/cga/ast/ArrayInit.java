/*
 * Builds a typed array-literal node from the parse tree. Children are parsed in order, each one
 * with the types that earlier elements allow, and are collected into groups that a child of token
 * type 80 separates. The node's possible types are the array forms of the types all elements
 * allow, and its signature is chosen from the first element's return type.
 */
package com.esri.lang.cga.ast;

import com.esri.lang.cga.CGAException;
import com.esri.lang.cga.CGAFunctionEnvironment;
import com.esri.lang.cga.ast.ITypedNode.CGAType;
import com.procedural.lang.cga.parser.CGAParser;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.antlr.runtime.tree.Tree;

public class ArrayInit extends TypedNode {

	private final List<List<ITypedNode>> params;
	private final Signature signature;
	private final CGANode[] childNodes;
	private final EnumSet<CGAType> possibleTypes;

	/**
	 * Function signatures that return an array type and take one parameter of the matching element
	 * type, named by tokenNames[5].
	 */
	private final static Signature SIG_FLOAT = Signature.function(CGAType.FLOATA, CGAParser.tokenNames[5], CGAType.FLOAT);
	private final static Signature SIG_BOOL = Signature.function(CGAType.BOOLA, CGAParser.tokenNames[5], CGAType.BOOL);
	private final static Signature SIG_STR = Signature.function(CGAType.STRA, CGAParser.tokenNames[5], CGAType.STR);

	public ArrayInit(final CGAFunctionEnvironment env, final Tree treeNode) throws CGAException {
		super(env, treeNode);

		int childCount = treeNode.getChildCount();
		this.params = new ArrayList<List<ITypedNode>>();
		List<ITypedNode> current = new ArrayList<ITypedNode>();
		this.params.add(current);

		// determine type from first parsed then every following child must have the same type
		EnumSet<CGAType> allowedPrefTypes = ITypedNode.VALUE_TYPES;
		// Cloned because retainAll below mutates it; allowedPrefTypes is only reassigned.
		EnumSet<CGAType> candidatePossibleTypes = ITypedNode.VALUE_TYPES.clone();

		for (int childIndex = 0; childIndex < childCount; childIndex++) {
				Tree expr = treeNode.getChild(childIndex);
				// this token type starts a new group of elements
				if (expr.getType() == 80){
					// A separator child adds no element; it only starts a new inner list in
					// params.
					current = new ArrayList<ITypedNode>();
					this.params.add(current);				
				} else {
					ITypedNode pi = env.expressionWithTypes(allowedPrefTypes, candidatePossibleTypes, expr, null);
					candidatePossibleTypes.retainAll( CGAType.getArrayAndNonArrayTypes( pi.getPossibleTypes() ));
					// Each element's return type sets the preferred types for the next one; a
					// FLOAT element makes the next one be parsed preferring the array and
					// non-array forms of FLOAT.
					allowedPrefTypes = CGAType.getArrayAndNonArrayTypes( EnumSet.of(pi.getSignature().getReturnType()));
					current.add(pi);
				}
		}
		
		// pick any possibility
		this.possibleTypes = CGAType.getArrayTypes( candidatePossibleTypes );

		// determine return type from type of first element
		switch (this.params.get(0).get(0).getSignature().getReturnType().toArrayType()) {
		// A FLOAT first element turns into FLOATA here and selects SIG_FLOAT; BOOL and STR map the
		// same way.
		case FLOATA:
			this.signature = SIG_FLOAT;
			break;
		case BOOLA:
			this.signature = SIG_BOOL;
			break;
		case STRA:
			this.signature = SIG_STR;
			break;
		default:
			assert (false);
			this.signature = null;
			break;
		}
		
		// create nodes
		int cnt = 0;
		for(List<ITypedNode> p : this.params){
			cnt += p.size();
		}
		// Sized for every element across all groups; only elements that are CGANodes are stored,
		// and each gets this node as its parent.
		this.childNodes = new CGANode[cnt];
		int cn = 0;
		for (List<ITypedNode> plist : this.params) {
			for (ITypedNode pi : plist) {
				if (pi instanceof CGANode) {
					childNodes[cn] = (CGANode) pi;
					childNodes[cn].setParentNode(this);
					cn++;
				}
			}
		}
	}

	public List<List<ITypedNode>> getParams() {
		return this.params;
	}
	

	@Override
	public Signature getSignature() {
		return signature;
	}

	@Override
	public boolean evalBool() throws CGAException.CannotEvaluate {
		// An array literal has no scalar value, so each scalar evaluation throws CannotEvaluate.
		throw new CGAException.CannotEvaluate(env, treeNode);
	}

	@Override
	public double evalFloat() throws CGAException.CannotEvaluate {
		throw new CGAException.CannotEvaluate(env, treeNode);
	}

	@Override
	public String evalStr() throws CGAException.CannotEvaluate {
		throw new CGAException.CannotEvaluate(env, treeNode);
	}
	
	@Override
	public CGANode[] getChildNodes() {
		return childNodes;
	}

	@Override
	public EnumSet<CGAType> getPossibleTypes() {
		return possibleTypes;
	}
}
