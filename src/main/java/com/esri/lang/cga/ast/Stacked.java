/*
 * A final OperationSequence subtype adding no behavior; its constructor passes the environment and
 * parse tree to OperationSequence unchanged.
 */
package com.esri.lang.cga.ast;

import com.esri.lang.cga.CGAException;
import com.esri.lang.cga.ICGAEnvironment;

import org.antlr.runtime.tree.Tree;

/**
 * Stack
 */

final public class Stacked extends OperationSequence {
    public Stacked(final ICGAEnvironment env, final Tree tree) throws CGAException {
        super(env, tree);
    }
}
