package com.esri.lang.cga.ast;

import com.esri.lang.cga.CGAFunctionEnvironment;
import com.esri.lang.cga.ast.ITypedNode.Type;

import org.antlr.runtime.tree.Tree;

/**
 * Node representing a boolean value.
 *
 */
public class BoolLiteral extends Literal {
    /**
     * The value.
     */
    public boolean value;

    /**
     * The environment may be null when the literal is rebuilt from stored data; the event hooks
     * are then skipped.
     */
    public BoolLiteral(CGAFunctionEnvironment env, Tree t, boolean value) {
        super(env, Type.BOOL, t);
        if(env != null) handle(CGACommon.Event.CTOR_BEGIN);
        this.value = value; 
        if(env != null) handle(CGACommon.Event.CTOR_END);
    }

    /**
     * Ctor.
     *
     * @param env the parsing environment
     * @param t the expression as tree node
     */
    public BoolLiteral(CGAFunctionEnvironment env, Tree t) {
        super(env, Type.BOOL, t);
        
        handle(CGACommon.Event.CTOR1_BEGIN);
        
        // Boolean.parseBoolean is true only for "true", ignoring case. Any other text, including
        // null, gives false.
        this.value = Boolean.parseBoolean(t.getText());

        handle(CGACommon.Event.CTOR1_END);
    }

    /**
     * Converts to a string.
     * @return the string
     */
    @Override
    public String toString() {
        // Needs a tree node; literals built with a null tree, as the rule file info constructor
        // does, throw NullPointerException here.
        return this.treeNode.getText();
    }

    /**
     * Evaluates the expression.
     *
     * @return the value
     */
    @Override
    public boolean evalBool() {
        return this.value;
    }
}
