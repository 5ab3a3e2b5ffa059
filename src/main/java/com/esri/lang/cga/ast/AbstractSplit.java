/*
 * Base for split nodes that invoke an operation: it holds the resolved operation and its typed
 * parameters, exposes them through IInvocation, and leaves the number of splits to subclasses.
 */
package com.esri.lang.cga.ast;

import com.esri.lang.cga.CGAFunctionEnvironment;
import com.esri.lang.cga.ICGAEnvironment;

import org.antlr.runtime.tree.Tree;

public abstract class AbstractSplit extends CGANode implements IInvocation {

    public OperationInstance op;
    public ITypedNode[] params;

    public AbstractSplit(ICGAEnvironment env, Tree node) {
        // The environment must be a CGAFunctionEnvironment, or the cast throws ClassCastException.
        super((CGAFunctionEnvironment) env, node);
    }

    @Override
    public ITypedNode[] getParams() {
        return params;
    }

    @Override
    public OperationInstance getOp() {
        return op;
    }

    public abstract int getNumSplits();
}
