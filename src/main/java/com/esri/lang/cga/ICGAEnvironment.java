/*
 * Defines the environment that the CGA front end works against while turning parse trees into
 * nodes. It exposes the version, build states of files, styles and scopes, definitions with their
 * vtables, invocations, builtin operations and tokens by index. Selectors and conditionals have
 * paired push and pop methods, so callers bracket nested constructs with them. Imports go through
 * doImport and doImportDone, and precompilation through doPreCompile.
 */
package com.esri.lang.cga;

import com.esri.lang.cga.ast.AbstractConditional;
import com.esri.lang.cga.ast.CGANode;
import com.esri.lang.cga.ast.CGAPathLiteral;
import com.esri.lang.cga.ast.Constraints;
import com.esri.lang.cga.ast.Definition;
import com.esri.lang.cga.ast.DefinitionInstance;
import com.esri.lang.cga.ast.ITypedNode;
import com.esri.lang.cga.ast.Invocation;
import com.esri.lang.cga.ast.OperationInstance;
import com.esri.lang.cga.ast.Signature;
import com.esri.lang.cga.ast.Style;

import java.util.Set;

import org.antlr.runtime.Token;
import org.antlr.runtime.tree.Tree;
import org.corebounce.collections.RefList;
import org.corebounce.io.XFile;

public interface ICGAEnvironment {

    String getVersion();

    ICGABuildState getBuildState(XFile file) throws CGAException.IOError;

    CGAFileReference getCurrentScopeSource();

    CGABackendInfo getBackendInfo();

    Style getAndSetCurrentStyle(Style style);

    DefinitionInstance<?> getCurrentDefinition();

    int getIndex(Style style);

    Style getCurrentStyle();

    Style getStyle(String str);

    Constraints getValueConstraints(String str, int idx);

    String getCurrentScopePrefix();

    ITypedNode expression(ITypedNode.Type type, Tree node, Set<String> paramConstraints) throws CGAException;

    CGAEnvironment.Selector getCurrentSelector();

    void addDefinition(Definition def) throws CGAException;

    void pushConditional(AbstractConditional condConditional);

    void setVersion(Tree tree) throws CGAException;

    ITypedNode expressionWithType(ITypedNode.Type type, Tree expression, Set<String> paramConstraints) throws CGAException;

    XFile getRuleFile(CGAPathLiteral ruleNode);

    /**
     * Returns the token stored under the given index; tree nodes carry token start indices of this
     * kind.
     */
    Token getToken(int idx);

    /**
     * Each push is meant to be matched by a popSelector, which returns the selector to the caller.
     */
    void pushSelector(CGAEnvironment.Selector selector);

    void setVersion(String str, CGARegion region);

    OperationInstance getTypedDefintion(CGAEnvironment.Selector sel);


    CGAEnvironment.Selector popSelector();

    Set<Invocation> getInvocations();

    Signature[] getBuiltinOperations();

    void removeInvocation(Invocation inv);

    <T extends DefinitionInstance<?>> RefList<T> getVTable(Signature sig);

    void addImportOverride(Definition rule) throws CGAException;


    void addInvocation(Invocation inv);


    Style getCurrentScopeStyle();

    Enum<?> getSelector(CGAEnvironment.Selector sel, String name);

    /**
     * Counterpart of pushConditional; returns the conditional that is handed back.
     */
    AbstractConditional popConditional();

    void doImport(Tree expr) throws CGAException;

    boolean isBuiltin(Signature resolved);

    CGANode ruleOrShapeOp(Tree node) throws CGAException;

    void doImportDone();

    void doPreCompile();




}
