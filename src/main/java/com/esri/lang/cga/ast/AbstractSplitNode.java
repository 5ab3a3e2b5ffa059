/*
 * Node for one part of a split, with its constraint, size expression, child nodes and repeat flag.
 * getFullRegion widens the node's region to take in the surrounding "|" separators or the
 * enclosing braces.
 */
package com.esri.lang.cga.ast;

import com.esri.lang.cga.CGAFunctionEnvironment;
import com.esri.lang.cga.CGARegion;
import com.esri.lang.cga.ICGAEnvironment;
import com.procedural.lang.cga.parser.CGAParser;
import com.procedural.lang.cga.parser.TreeUtilities;

import org.antlr.runtime.Token;
import org.antlr.runtime.tree.Tree;
import org.corebounce.util.IRegionXFile;

public class AbstractSplitNode extends CGANode {
    protected static final String[] REPEAT = {"*", ""};

    public Enum<?> constraint;
    public ITypedNode floatExpr;
    public CGANode[] children;
    public boolean repeat;

    public AbstractSplitNode(ICGAEnvironment env, Tree node) {
        super((CGAFunctionEnvironment) env, node);

    }

    @Override
    public IRegionXFile getFullRegion() {
        // The full end index is computed from the last child only once and then cached; a negative
        // value means not yet computed.
        if (this.tokenEndIndexFull < 0)
            tokenEndIndexFull = TreeUtilities.getTokenEndIndexFull(treeNode.getChild(treeNode.getChildCount() - 1));
        try {
            CGARegion cgaReg = new CGARegion(env.getBuildState(getReferringCGAFile().getDefiningFile()), env.getToken(tokenEndIndexFull));
            cgaReg.add(getRegion());
            // extend the region back to the preceding "|" or to the opening "{" and then forward to the matching end
            int idx = treeNode.getChild((treeNode.getChildCount() >= 2) && (treeNode.getChild(1).getType() == CGAParser.NOSIZE) ? 2 : 0).getTokenStartIndex() - 1;
            Token token = env.getToken(idx);
            while (token.getType() != CGAParser.BAR && !token.getText().equals("{"))
                token = env.getToken(--idx);
            // When the scan stops at a "|" token, the region grows back to it. Otherwise
            // it stopped at "{".
            if (env.getToken(idx).getType() == CGAParser.BAR) {
                cgaReg.add(new CGARegion(getRegion().getBuildState(), env.getToken(idx)));
            } else {
                // The "{" itself stays outside the region, which starts at the token after it.
                Token tok = env.getToken(idx + 1);
                cgaReg.add(new CGARegion(getRegion().getBuildState(), tok));
                // The forward scan starts one token past the full end, stopping at the next "|" or
                // at "}"; "}" is not added.
                idx = tokenEndIndexFull + 1;
                token = env.getToken(idx);
                while (token.getType() != CGAParser.BAR && !token.getText().equals("}"))
                    token = env.getToken(++idx);
                if (env.getToken(idx).getType() == CGAParser.BAR) {
                    cgaReg.add(new CGARegion(getRegion().getBuildState(), env.getToken(idx)));
                }
            }
            return cgaReg;
        } catch (Throwable e) {
            return null;
        }
    }
}
