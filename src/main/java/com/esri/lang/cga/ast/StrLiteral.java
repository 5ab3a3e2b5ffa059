package com.esri.lang.cga.ast;

import com.esri.lang.cga.CGAFileReference;
import com.esri.lang.cga.CGAFunctionEnvironment;
import com.procedural.lang.cga.parser.CGAParser;
import com.procedural.lang.cga.parser.TreeUtilities;

import org.antlr.runtime.tree.Tree;
import org.corebounce.util.TextUtilities;

public class StrLiteral extends Literal {
    public final String value;

    public StrLiteral(final CGAFunctionEnvironment env,  final Tree tree) {
        super(env, ITypedNode.Type.STR, tree);
        // With a null env the event hooks are skipped and only the value is set.
        if (env != null) handle(CGACommon.Event.CTOR_BEGIN);
        // STRING token text keeps one delimiter character at each end, which is dropped before
        // unescaping; other token types are used verbatim.
        value = tree.getType() == CGAParser.STRING ? TextUtilities.unescapeAsSourceString(tree.getText().substring(1, tree.getText().length() - 1)) : tree.getText();
        if (env != null) handle(CGACommon.Event.CTOR_END);
    }

    public StrLiteral(final CGAFileReference nodeRef, final CGAFunctionEnvironment env,  final Tree tree) {
        super(nodeRef, env, ITypedNode.Type.STR, tree);
        if (env != null) handle(CGACommon.Event.CTOR1_BEGIN);
        value = tree.getType() == CGAParser.STRING ? TextUtilities.unescapeAsSourceString(tree.getText().substring(1, tree.getText().length() - 1)) : tree.getText();
        if (env != null) handle(CGACommon.Event.CTOR1_END);
    }

    public StrLiteral(final CGAFunctionEnvironment env, final Tree base, final String text) {
        // The synthetic tree is typed STRING, but value takes text as given, with no stripping or
        // unescaping.
        super(env, ITypedNode.Type.STR, new TreeUtilities.Synthetic(base, text, CGAParser.STRING));
        if (env != null) handle(CGACommon.Event.CTOR2_BEGIN);
        value = text;
        if (env != null) handle(CGACommon.Event.CTOR2_END);
    }

    @Override
    public String toString() {
        return value;
    }

    @Override
    public String evalStr() {
        return value;
    }
}
