/*
 * Defines a checked exception hierarchy for errors found while processing CGA source, each tied to
 * a non-null parse tree node and to the file reference in which it was reported. Most nested
 * subclasses take that reference from the environment's current scope source and build their
 * message from node text, types or signatures. The error region is built lazily from the reference
 * and node, and the line and start queries delegate to it. The two static helpers choose which of
 * two pending errors to keep, preferring one whose reference is not an Import.
 */
package com.esri.lang.cga;

import com.esri.lang.cga.ast.ITypedNode.Type;
import com.esri.lang.cga.ast.Import;
import com.esri.lang.cga.ast.Signature;
import com.esri.lang.cga.ast.Style;
import com.esri.lang.cga.ast.StyleDecl;
import com.procedural.lang.cga.parser.TreeUtilities;

import java.io.IOException;
import java.util.EnumSet;

import org.antlr.runtime.tree.Tree;
import org.corebounce.io.XFile;
import org.corebounce.util.IRegionXFile;
import org.corebounce.util.TextUtilities;
import org.eclipse.core.runtime.CoreException;

public abstract class CGAException extends Exception implements IRegionXFile {

	private static final long serialVersionUID = 7819121140526964783L;

	/**
	 * Never null, which the constructor enforces; region building and getLength read it.
	 */
	private final Tree node;
	
	/**
	 * Can be null, since IllegalType's three-argument type-set constructor passes null when it
	 * gets no environment.
	 */
	private final CGAFileReference resource;

	/**
	 * Built on first use by getRegion and then reused.
	 */
	private CGARegion region;

	
	public CGAException(CGAFileReference resource, String text, Tree node) {
		super(text);
		// Fails at construction, so later getNode, getLength and region building never meet a null
		// node.
		if (node==null) {
			throw new NullPointerException("node == null");
		}
		this.node = node;
		this.resource = resource;
	}

	@Override
	synchronized public Throwable fillInStackTrace() {
		return null;
	}

	public Tree getNode() {
		return node;
	}

	
	/**
	 * The region is created once from the reference and node, with a null first argument, and then
	 * cached; calls are not synchronized.
	 */
	public CGARegion getRegion() {
		if (region == null) {
			region = new CGARegion(null, resource, node);
		}
		return region;
	}

	public int getLineZeroBased() {
		// The region's line: the node's line less two, or less one for a node whose text begins
		// with the preprocessor's "\r\n" marker (a definition's name).
		return getRegion().getLineZeroBased();
	}

	public int getStart() {
		return getRegion().getStart();
	}

	public CGAFileReference getSource() {
		return resource;
	}

	public XFile getFile() {
		return resource.getReferringFile();
	}

	/**
	 * The length is the node's text length, not the region's; for a node whose text is "foo" it is
	 * 3.
	 */
	public int getLength() {
		return node.getText().length();
	}

	public CGAFileReference getSourceFile() {
		return resource;
	}

	
	/**
	 * Same as priorize, except that a NoSuchFunction whose node has no children is thrown at once,
	 * whatever old holds. Example: old from the main file and e from an Import gives old; old null
	 * gives e; e null gives null, dropping old.
	 */
	public static CGAException priorizeOrThrow(CGAFunctionEnvironment functionEnvironment,
			CGAException old, 
			CGAException e) throws CGAException {

		// This runs before the null check; a null e fails instanceof and goes on to the next step.
		if (e instanceof NoSuchFunction && e.getNode().getChildCount()==0) {
			throw e;
		}
		if (old == null || e==null) {
			return e;
		}
		if (e.resource instanceof Import) {// priorize non import elements
			return old;
		}
		return e;
	}

	/**
	 * Keeps e unless both are present and e's reference is an Import, in which case the earlier
	 * old wins.
	 */
	public static CGAException priorize(CGAFunctionEnvironment functionEnvironment,
			CGAException old, 
			CGAException e) {

		if (old == null || e==null) {
			return e;
		}
		if (e.resource instanceof Import) {// priorize non import elements
			return old;
		}
		return e;
	}
 
	public static class AmbigousType extends CGAException {

		private static final long serialVersionUID = 3984803269986838634L;

		public AmbigousType(CGAFunctionEnvironment env, Tree node) {
			super(env.getCurrentScopeSource(), "Can't determine type", node);
		}

	}

	public static class CannotEvaluate extends CGAException {

		private static final long serialVersionUID = -5701886387567424167L;

		public CannotEvaluate(CGAFunctionEnvironment env, Tree node) {
			// The node text follows the colon directly, with no space.
			super(env.getCurrentScopeSource(), "Cannot evaluate as constant expression:"+node.getText(), node);
		}

	}

	public static class DuplicateParameter extends CGAException {

		private static final long serialVersionUID = 1922439727962259792L;

		public DuplicateParameter(CGAFunctionEnvironment env, String text, Tree node) {
			super(env.getCurrentScopeSource(), "Duplicate parameter: "+text, node);
		}

	}

	public static class DuplicateStyle extends CGAException {

		private static final long serialVersionUID = -2728576547015200950L;

		public DuplicateStyle(CGAFunctionEnvironment env, Tree node) {
			super(env.getCurrentScopeSource(), "Duplicate style '"+TreeUtilities.stripText(node)+"'", node);
		}

	}

	public static class DuplicateSymbol extends CGAException {

		private static final long serialVersionUID = 3346099097480125263L;

		/**
		 * Unlike most subclasses, takes the file reference directly and uses the text unchanged as
		 * the message.
		 */
		public DuplicateSymbol(CGAFileReference resource, String text, Tree node) {
			super(resource, text, node);
		}
	}

	public static class FileNotFound extends CGAException {

		private static final long serialVersionUID = 7233532088096164253L;

		public FileNotFound(CGAFunctionEnvironment env, String text, Tree node) {
			super(env.getCurrentScopeSource(), "The file '"+text+"' could not be found.", node);
		}
	}
	
	public static class IOError extends CGAException {

		private static final long serialVersionUID = -4650561437502875096L;

		/**
		 * With no environment, the reference is a new compilation unit with a null first argument
		 * and the node is synthetic, which meets the non-null node rule; the message reads like
		 * "java.io.IOException:" followed by the cause's message.
		 */
		public IOError(CGABuildState state, IOException e) {
			super(new CGACompilationUnit(null, state), e.getClass().getName()+':'+e.getMessage(), new TreeUtilities.Synthetic());
		}

		public IOError(CGAFunctionEnvironment env, IOException e, Tree node) {
			super(env.getCurrentScopeSource(), e.getClass().getName()+':'+e.getMessage(), node);
		}

		public IOError(CGAFunctionEnvironment env, CoreException e, Tree node) {
			super(env.getCurrentScopeSource(), e.getClass().getName()+':'+e.getMessage(), node);
		}
	}

	public static class IllegalImportPath extends CGAException {

		private static final long serialVersionUID = -1061820751963031837L;

		public IllegalImportPath(CGAFunctionEnvironment env, String text, Tree node) {
			super(env.getCurrentScopeSource(), "The file '"+text+"' is invalid. Replace '.' and '..' by absolute or project relative paths.", node);
		}

	}

	public static class IllegalParameter extends CGAException {

		private static final long serialVersionUID = 3829684310039941027L;

		public IllegalParameter(CGAFunctionEnvironment env, String text, Tree node) {
			super(env.getCurrentScopeSource(), text, node);
		}

		public IllegalParameter(ICGAEnvironment env, String text, Tree node) {
			super(env.getCurrentScopeSource(), text, node);
		}

	}

	public static class IllegalParentStyle extends CGAException {

		private static final long serialVersionUID = 9118412641618756351L;

		/**
		 * Both the declared style and the declaration's style must have a parent style, as the
		 * message reads both parents' names; the node is the declaration's tree node.
		 */
		public IllegalParentStyle(CGAFunctionEnvironment env, StyleDecl style, Style declaredStyle) {
			super(env.getCurrentScopeSource(), "Illegal parent style, expected '"+declaredStyle.getParentStyle().getName()+"', got '"+style.getStyle().getParentStyle().getName()+"'", style.getTreeNode());
		}

	}

	public static class IllegalSetback extends CGAException {

		private static final long serialVersionUID = 7325550656339602350L;

		public IllegalSetback(ICGAEnvironment env, Tree node) {
			super(env.getCurrentScopeSource(), "Unknonw setback:"+TreeUtilities.stripText(node), node);
		}

	}

	public static class IllegalShapeLUO extends CGAException {

		private static final long serialVersionUID = 7325550656339602350L;

		public IllegalShapeLUO(ICGAEnvironment env, Tree node) {
			super(env.getCurrentScopeSource(), "Unknonw shape:"+TreeUtilities.stripText(node), node);
		}

	}

	public static class IllegalSplit extends CGAException {

		private static final long serialVersionUID = 7325550656339602350L;

		public IllegalSplit(ICGAEnvironment env, Tree node) {
			super(env.getCurrentScopeSource(), "Unknonw split:"+TreeUtilities.stripText(node), node);
		}

	}

	public static class IllegalType extends CGAException {

		private static final long serialVersionUID = 9118412641618756351L;

		/**
		 * The message is just the enum constant's name, such as the name of the unexpected type.
		 */
		public IllegalType(CGAFunctionEnvironment env, Type type, Tree node) {
			super(env.getCurrentScopeSource(), type.name(), node);
		}

		public IllegalType(ICGAEnvironment env, Type type, Tree node) {
			super(env.getCurrentScopeSource(), type.name(), node);
		}

		public IllegalType(CGAFunctionEnvironment env, EnumSet<Type> expected, Type actual, Tree node) {
			// A null env yields a null reference, so this is the only constructor that can leave
			// resource null.
			super(env==null ? null : env.getCurrentScopeSource(), "Illegal type, expected "+expected+", got "+actual, node);
		}

	}

	public static class ImportCycle extends CGAException {

		private static final long serialVersionUID = -8190242331815045981L;

		public ImportCycle(CGAFunctionEnvironment env, Tree node) {
			// The import stack text is read now, so the message shows the stack at the moment the
			// cycle was found.
			super(env.getCurrentScopeSource(), "An import cycle was detected: "+env.importStackToString(), node);
		}

	}

	public static class NoSuchAttribute extends CGAException {

		private static final long serialVersionUID = -1921489566874193565L;

		public NoSuchAttribute(CGAFunctionEnvironment env, Signature signature, Tree node) {
			this(env.getCurrentScopeSource(), signature, node);
		}

		public NoSuchAttribute(ICGAEnvironment env, Signature signature, Tree node) {
			this(env.getCurrentScopeSource(), signature, node);
		}

		/**
		 * Every NoSuchAttribute constructor ends here, so all share one message format.
		 */
		public NoSuchAttribute(CGAFileReference resource, Signature signature, Tree node) {
			super(resource, "No such attribute:"+signature, node);
		}

	}

	/**
	 * priorizeOrThrow throws an instance at once when its node has no children.
	 */
	public static class NoSuchFunction extends CGAException {

		private static final long serialVersionUID = 4547678525726036226L;

		public NoSuchFunction(CGAFunctionEnvironment env, Signature signature, Tree node) {
			this(env.getCurrentScopeSource(), signature, node);
		}

		public NoSuchFunction(CGAFileReference resource, Signature signature, Tree node) {
			super(resource, "No such function:"+signature, node);
		}

	}

	public static class NoSuchRule extends CGAException {

		private static final long serialVersionUID = -2099027533134266140L;

		public NoSuchRule(ICGAEnvironment env, Signature signature, Tree node) {
			// env must really be a CGAFunctionEnvironment; otherwise the cast throws
			// ClassCastException.
			this((CGAFunctionEnvironment) env, signature, node);
		}

		public NoSuchRule(CGAFunctionEnvironment env, Signature signature, Tree node) {
			super(env.getCurrentScopeSource(), "No such rule:"+signature, node);
		}

	}

	public static class NoSuchStyle extends CGAException {

		private static final long serialVersionUID = 6791995757294347136L;

		public NoSuchStyle(CGAFunctionEnvironment env, Tree node) {
			super(env.getCurrentScopeSource(), "No such style: '"+getStyleName(node)+"'", node);
		}

		/**
		 * Cuts the name at its first '$' only when that '$' is past index 0: "Default$2" gives
		 * "Default", while "$x" and "Plain" stay as they are.
		 */
		private static String getStyleName(Tree node) {
			String name = TreeUtilities.stripText(node);
			if (name.indexOf('$')>0) {
				name = name.substring(0, name.indexOf('$'));
			}
			return name;
		}

	}

	static public class ParameterCountMismatch extends CGAException {

		private static final long serialVersionUID = 6711630498638768792L;

		public ParameterCountMismatch(CGAFunctionEnvironment env, int expected, int actual, Tree node) {
			super(env.getCurrentScopeSource(), "Parameter count mismatch. Expected "+expected+", got "+actual, node);
		}

		public ParameterCountMismatch(ICGAEnvironment env, int expected, int actual, Tree node) {
			// env must really be a CGAFunctionEnvironment; otherwise the cast throws
			// ClassCastException.
			this((CGAFunctionEnvironment) env, expected, actual, node);
		}

	}

	public static class RetryWithTypes extends CGAException {
		
		private static final long serialVersionUID = -4382421085644249545L;
		
		/**
		 * The array passed in is stored as given and handed back by getTypes; the message is its
		 * text form.
		 */
		private Type[] types;

		public RetryWithTypes(CGAFunctionEnvironment env, Type[] types, Tree node) {
			super(env.getCurrentScopeSource(), TextUtilities.toString(types), node);
			this.types = types;
		}

		public Type[] getTypes() {
			return types;
		}
	}
	
	public static class TypeMismatch extends CGAException {

		private static final long serialVersionUID = 3709885800814181345L;

		public TypeMismatch(CGAFunctionEnvironment env, String text, Tree node) {
			super(env.getCurrentScopeSource(), text, node);
		}

		public TypeMismatch(CGAFunctionEnvironment env, Type expected, Type actual, Tree node) {
			this(env, "Type mismatch, expected "+expected+", got "+actual, node);
		}

		public TypeMismatch(ICGAEnvironment env, Type expected, Type actual, Tree node) {
			// env must really be a CGAFunctionEnvironment; otherwise the cast throws
			// ClassCastException.
			this((CGAFunctionEnvironment) env, expected, actual, node);
		}

		public TypeMismatch(CGAFunctionEnvironment env, EnumSet<Type> expected, Type actual, Tree node) {
			this(env, "Type mismatch, expected "+expected+", got "+actual, node);
		}

	}

	static public class UnexpectedToken extends CGAException {

		private static final long serialVersionUID = -5701886387567424167L;

		public UnexpectedToken(CGAFunctionEnvironment env, Tree node) {
			super(env.getCurrentScopeSource(), "Unexpected token:"+node.getText(), node);
		}

		public UnexpectedToken(CGAFunctionEnvironment env, Tree node, String info) {
			// The info text goes in parentheses before the colon, as in "Unexpected token
			// (info):text".
			super(env.getCurrentScopeSource(), "Unexpected token ("+info+"):"+node.getText(), node);
		}

	}

}
