package com.esri.lang.cga.ast;

import com.esri.gc.Scale;
import com.esri.lang.cga.CGAException;
import com.esri.lang.cga.CGAFunctionEnvironment;
import com.esri.lang.cga.ICGAEnvironment;
import com.procedural.lang.cga.parser.CGAParser;
import com.procedural.lang.cga.parser.TreeUtilities;

import org.antlr.runtime.tree.Tree;

/**
 * Split
 */

final public class SplitNode extends AbstractSplitNode {
    public final SelectorStr repeatNode;
    public final SelectorStr constraintNode;

    public SplitNode(final ICGAEnvironment env, final Tree tree) throws CGAException {
        super(env, tree);
        handle(CGACommon.Event.CTOR_BEGIN);
        repeat = false;
        boolean isFloat = true;
        // n is one past the size child's index and the index of the first operation child: 1
        // without a leading modifier, 2 when a FLT, REL or RATIO modifier leads.
        int n = 1;
        String constraintMod = "";
        switch (tree.getChild(0).getType()) {
        case CGAParser.FLT:
            constraint = Scale.FLT;
            ++n;
            constraintMod = "~";
            break;
        case CGAParser.REL:
            constraint = Scale.REL;
            ++n;
            constraintMod = "'";
            break;
        case CGAParser.RATIO:
            constraint = Scale.RATIO;
            ++n;
            constraintMod = "\\";
            break;
        default:
            isFloat = true;
            break;
        }
        if (isFloat) {
            final Tree sizeChild = tree.getChild(n - 1);
            // A NOSIZE marker means the size is given by the following child
            if (sizeChild.getType() == CGAParser.NOSIZE) {
                floatExpr = new FloatLiteral((CGAFunctionEnvironment) env, tree.getChild(n), 1.0);
            } else {
                floatExpr = env.expressionWithType(ITypedNode.Type.FLOAT, sizeChild, null);
            }
        }
        // The constraint selector is anchored to the child after a NOSIZE marker if there is one,
        // otherwise to the first child.
        final Tree tBase = tree.getChild(n - 1).getType() == CGAParser.NOSIZE ? tree.getChild(n) : tree.getChild(0);
        constraintNode = new SelectorStr((CGAFunctionEnvironment) env,
                new TreeUtilities.Synthetic(tBase, constraintMod, tBase.getType()), ScaledInvocation.ALL);
        // No constraint specified, must be absolute
        if (constraint == null && isFloat) {
            constraint = Scale.ABS;
        }
        if (constraint == null) {
            throw new CGAException.IllegalParameter(env, "Illegal constraint", tree);
        }
        // Operation count, e.g. 5 children, n = 2 and a trailing "*" repeat child give nN = 2.
        int nN = tree.getChildCount() - n;
        if (tree.getChild(tree.getChildCount() - 1).getType() == CGAParser.STAR) {
            --nN;
            repeat = true;
            repeatNode = new SelectorStr((CGAFunctionEnvironment) env, tree.getChild(tree.getChildCount() - 1), REPEAT);
        } else {
            // Without an explicit repeat child, a synthetic one is placed at the node's last token
            // so repeatNode is never null.
            repeatNode = new SelectorStr((CGAFunctionEnvironment) env,
                    new TreeUtilities.Synthetic(env.getToken(getTokenEndIndexFull()), 1, "", CGAParser.ID), REPEAT);
        }
        children = new CGANode[nN];
        for (int i = 0; i < nN; ++i) {
            final Tree child = tree.getChild(i + n);
            children[i] = env.ruleOrShapeOp(child);
        }
        // Falls back to a literal 0 when no size expression was built.
        if (floatExpr == null) {
            floatExpr = new FloatLiteral((CGAFunctionEnvironment) env, tBase, 0d);
        }
        handle(CGACommon.Event.CTOR_END);
    }
}
