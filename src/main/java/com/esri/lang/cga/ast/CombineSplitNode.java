/*
 * One entry of a split. The first constructor parses a labelled entry as a selector constraint, or
 * an unlabelled entry as a float expression indexing Comp.idx. It also records the ":" or "="
 * combine token. The second constructor wraps a whole call tree as a synthetic "<split>" node with
 * a ratio constraint of 1, taking as children the subtrees after the selector's leading
 * parameters. Both constructors map the COMP selector to COMP_SEL.
 */
package com.esri.lang.cga.ast;

import com.esri.gc.Comp;
import com.esri.gc.Scale;
import com.esri.lang.cga.CGAEnvironment;
import com.esri.lang.cga.CGAException;
import com.esri.lang.cga.CGAFunctionEnvironment;
import com.esri.lang.cga.ICGAEnvironment;
import com.procedural.lang.cga.parser.CGAParser;
import com.procedural.lang.cga.parser.TreeUtilities;

import org.antlr.runtime.tree.Tree;

public final class CombineSplitNode extends AbstractSplitNode {

	protected static final String[] COMBINE={":","="};

	public final CGAEnvironment.Selector selector;
	public SelectorStr constraintNode;
	public final SelectorStr combineNode;


	public CombineSplitNode(ICGAEnvironment _env,Tree treeNode,boolean value) throws CGAException{
		super(_env,treeNode);
		handle(CGACommon.Event.CTOR_BEGIN);
		// value false marks this entry as repeating.
		repeat=!value;
		CGAFunctionEnvironment env=(CGAFunctionEnvironment) _env;
		floatExpr=new FloatLiteral(env,treeNode,0d);
		selector=_env.getCurrentSelector()==CGAEnvironment.Selector.COMP?CGAEnvironment.Selector.COMP_SEL:_env.getCurrentSelector();
		String label="";
		String[] dims=ScaledInvocation.ALL;

		Tree child=treeNode.getChild(0);
		label=TreeUtilities.stripText(child);

		// When the first child's text is not a selector name, the entry is unlabelled and the
		// first child is parsed later as a float expression.
		constraint=_env.getSelector(selector,label);
		boolean nolabel=constraint==null;
		if(nolabel){
			label="";
			constraint=Comp.idx;
		}
		else{
			dims=CGAEnvironment.getSelectors(env.getBackendInfo(),selector);
		}

		// parse children
		int chc=treeNode.getChildCount()-1;
		children=new CGANode[chc];
		for(int i=0;i<chc;i++){
			children[i]=_env.ruleOrShapeOp(treeNode.getChild(i+1));
		}
		// scan back from the first child to the combine operator token (":" or "=")
		int ss=treeNode.getChild(1).getTokenStartIndex()-1;
		while(env.getToken(ss).getType()!=CGAParser.COLON && env.getToken(ss).getType()!=CGAParser.ASSIGN){
			ss--;
		}
		combineNode=new SelectorStr(env,new TreeUtilities.Synthetic(env.getToken(ss)),COMBINE);
		if(nolabel){
			child=treeNode.getChild(0);
			floatExpr=env.expressionWithType(ITypedNode.Type.FLOAT,child,null);
			handle(CGACommon.Event.CTOR_END_IF);
		}
		else{
			child=treeNode.getChild(0);
			constraintNode=new SelectorStr(env,new TreeUtilities.Synthetic(child,label,child.getType()),dims,ITypedNode.Type.FLOAT);
			handle(CGACommon.Event.CTOR_END_ELSE);
		}
		handle(CGACommon.Event.CTOR_END);
	}

	public CombineSplitNode(ICGAEnvironment _env,Tree treeNode) throws CGAException{
		super(_env,new TreeUtilities.Synthetic(treeNode,"<split>",CGAParser.ID));
		handle(CGACommon.Event.CTOR1_BEGIN);
		CGAFunctionEnvironment env=(CGAFunctionEnvironment) _env;
		selector=_env.getCurrentSelector()==CGAEnvironment.Selector.COMP?CGAEnvironment.Selector.COMP_SEL:_env.getCurrentSelector();
		combineNode=null;
		// Number of leading selector-parameter children to skip: the parameter count minus one, or
		// the full count for SETBACK and SETBACK2. For example, a 2-parameter selector skips 1
		// child.
		int paramOfs=selector.getSignature(_env).getParamCount()-(selector==CGAEnvironment.Selector.SETBACK ||
													 			  selector==CGAEnvironment.Selector.SETBACK2?0:1);

		int chc=treeNode.getChildCount()-paramOfs;
		children=new AbstractSplitNode[chc];
		for(int i=0;i<chc;i++){
			children[i]=_env.ruleOrShapeOp(treeNode.getChild(i+paramOfs));
		}
		constraint=Scale.RATIO;
		floatExpr=new FloatLiteral(env,treeNode,1d);
		handle(CGACommon.Event.CTOR1_END);
	}

	public CGAEnvironment.Selector getSelector()
	{
		return selector;
	}
}
