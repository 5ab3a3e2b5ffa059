/*
 * Base for conditional nodes that hold typed conditions per case and, for probability
 * conditionals, a running sum of case probabilities. Subclasses supply the cases and the full text
 * of each case body.
 */
package com.esri.lang.cga.ast;

import com.esri.lang.cga.CGAException;
import com.esri.lang.cga.CGAFunctionEnvironment;
import com.procedural.lang.cga.parser.CGAParser;

import org.antlr.runtime.tree.Tree;

public abstract class AbstractConditional extends CGANode {

    public ITypedNode[] conditions;
    protected double sum;
    public boolean probabilityConditional;

    protected AbstractConditional(CGAFunctionEnvironment env, Tree node) {
        super(env, node);
    }

    public final double getSum() {
        return sum;
    }

    /**
     * The sum is raised before the check, so after the exception it stays above 1.0; for example,
     * 0.6 followed by 0.5 reaches 1.1 and throws.
     */
    public final void add(CGAFunctionEnvironment env, double p) throws CGAException.IllegalParameter {
        probabilityConditional = true;
        sum += p;
        if (sum > 1.0)
            throw new CGAException.IllegalParameter(env, "Probability sum > 100%", treeNode);
    }

    public boolean isProbability() {
        // A probability conditional is identified by its tree node type PCOND. This is separate from
        // the probabilityConditional flag that add sets.
        return treeNode.getType() == CGAParser.PCOND;
    }

    /**
     * conditions must be assigned before this is called.
     */
    public int getNumCases() {
        return conditions.length;
    }

    public abstract String getFullTextBody(int index);

    public abstract CGANode[] getCases();
 }
