/*
 * Base class for syntax-tree nodes that wrap an ANTLR tree within a function environment. At
 * construction it records the referring and defining file references and the style from the
 * environment's current scope. Equality is by identity, and the hash comes from a unique object
 * id. Source regions are computed on demand, and the full region is built from start and end
 * tokens. Per-node attribute slots are indexed by codes from the static allocAttribute. Lifecycle
 * events go to the environment; handle_c rethrows any exception the environment returns, and
 * handle ignores it.
 */
package com.esri.lang.cga.ast;

import com.esri.cgac.Activator;
import com.esri.lang.cga.CGACompilationUnit;
import com.esri.lang.cga.CGAException;
import com.esri.lang.cga.CGAFileReference;
import com.esri.lang.cga.CGAFunctionEnvironment;
import com.esri.lang.cga.CGARegion;
import com.procedural.lang.cga.parser.TreeUtilities;

import java.util.Arrays;

import org.antlr.runtime.tree.Tree;
import org.corebounce.collections.IObjectID;
import org.corebounce.io.XFile;
import org.corebounce.rcp.Log;
import org.corebounce.util.ArrayUtilities;
import org.corebounce.util.ClassUtilities;
import org.corebounce.util.IRegionXFile;
import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.jface.text.IDocument;

public abstract class CGANode extends PlatformObject implements ICGANode,IObjectID {

	static Log log=Activator.getDefault().log;
	public static final CGANode[] EMPTY_CGANodeA=new CGANode[0];

	protected Tree treeNode;
	protected final CGAFunctionEnvironment env;
	protected CGARegion region;
	protected CGAFileReference referringCGAFile;
	protected final CGAFileReference definingCGAFile;
	/**
	 * Cached end token index for getFullRegion; -1 means it has not been computed yet, and
	 * subclasses such as Call fill it themselves.
	 */
	protected int tokenEndIndexFull=-1;
	protected Style style;
	protected final long oid=ClassUtilities.getNewObjectID();


	protected CGANode(CGAFunctionEnvironment env, Tree treeNode){
		// The referring file is the current scope source, so it matches definingCGAFile here; a
		// null env leaves both null.
		this(env==null?null:env.getCurrentScopeSource(),env,treeNode);
	}

	protected CGANode(CGANode n){
		// The delegated constructor first sets style from env, and the next line then replaces it
		// with the copied node's style.
		this(n.referringCGAFile,n.env,n.treeNode);
		style=n.style;
	}

	protected CGANode(CGAFileReference referringCGAFile, CGAFunctionEnvironment env, Tree treeNode){
		this.env=env;
		this.style=env==null?null:env.getCurrentScopeStyle();
		this.treeNode=treeNode;
		this.referringCGAFile=referringCGAFile;
		definingCGAFile=env==null?null:env.getCurrentScopeSource();
	}

	@Override
	public Tree getTreeNode() {
		return treeNode;
	}

	@Override
	public String toString(){
		return treeNode.toString();
	}

	@Override
	public final int hashCode(){
		// Truncates the long id to int; because equals is identity, this stays consistent with it.
		return (int) oid;
	}

	@Override
	public boolean equals(Object obj) {
		return this==obj;
	}

	@Override
	public CGARegion getRegion(){
		// Built on first request from the defining file and tree node, then reused.
		if(region==null){
			region=new CGARegion(env,definingCGAFile,treeNode);
		}
		return region;
	}

	public XFile getReferringFile(){
		return referringCGAFile.getDefiningFile();
	}

	@Override
	public CGAFileReference getReferringCGAFile() {
		return referringCGAFile;
	}

	@Override
	public XFile getDefiningFile(){
		return definingCGAFile==null?null:definingCGAFile.getDefiningFile();
	}

	public CGACompilationUnit getCompilationUnit() {
		return env.getCompilationUnit();
	}

	@Override
	public CGAFunctionEnvironment getCGAEnvironment() {
		return env;
	}

	protected int getTokenStartIndex(){
		return treeNode.getTokenStartIndex();
	}

	protected int getTokenEndIndexFull()
	{
		return TreeUtilities.getTokenEndIndexFull(treeNode);
	}

	@Override
	public String getFullText() {
		return env.getFullText(getTokenStartIndex(),getTokenEndIndexFull());
	}

	@Override
	public IRegionXFile getFullRegion() {
		// Computed once and reused by later calls.
		if(tokenEndIndexFull<0){
			tokenEndIndexFull=getTokenEndIndexFull();
		}
		try
		{
			// The region starts at the end token, resolved against the build state of the
			// referring file.
			CGARegion region=new CGARegion(env.getBuildState(getReferringCGAFile().getDefiningFile()),env.getToken(tokenEndIndexFull));
			// When start and end index are the same token (e.g. both 5), the region length is the
			// node text length; otherwise it is widened by the node region and the start token
			// region.
			if(tokenEndIndexFull==getTokenStartIndex()){
				region.setLength(treeNode.getText().length());
			}
			else{
				region.add(getRegion());
				region.add(new CGARegion(getRegion().getBuildState(),env.getToken(getTokenStartIndex())));
			}
			return region;
		}
		catch (Throwable ignore)
		{
		}
		// Reached when any Throwable was thrown while building the region.
		return null;
	}

	/**
	 * Style is set at creation.
	 */
	@Override
	public final Style getStyle() {
		return style;
	}

	@Override
	public IDocument getDocument() {
		return getCGAEnvironment().getDocument();
	}

	private static String[] NODE_ATTR_NAMES=ClassUtilities.EMPTY_StringA;
	private Object[] nodeAttrs;

	/**
	 * Returns the next free slot index: the first call returns 0 and the second returns 1. The
	 * name is appended to the shared static array.
	 */
	public static int allocAttribute(String name){
		int n=NODE_ATTR_NAMES.length;
		NODE_ATTR_NAMES=ArrayUtilities.append(NODE_ATTR_NAMES,name);
		return n;
	}

	public void putNodeAttribute(int attrCode,Object value){
		// The first write sizes the array to the number of codes allocated so far.
		if(nodeAttrs==null){
			nodeAttrs=new Object[NODE_ATTR_NAMES.length];
		}
		// A code past the end grows the array to attrCode+1; for example, code 5 with 3 allocated
		// names gives length 6.
		if(attrCode>=nodeAttrs.length){
			nodeAttrs=Arrays.copyOf(nodeAttrs,attrCode+1);
		}
		nodeAttrs[attrCode]=value;
	}

	@SuppressWarnings("unchecked")
	public <T> T getNodeAttribute(int attr){
		// Returns null if nothing was ever stored or the code is beyond the array; the unchecked
		// cast only fails where the caller uses the value.
		return nodeAttrs!=null && attr<nodeAttrs.length?(T) nodeAttrs[attr]:null;
	}

	protected void handle_c(final CGACommon.Event ev) throws CGAException{
		CGAException err=env.handle(this,ev);
		if(err!=null){
			throw err;
		}
	}

	protected void handle_c(final CGACommon.Event ev,final int a0code,final Object a0) throws CGAException{
		CGAException err=env.handle(this,ev,a0code,a0);
		if(err!=null){
			throw err;
		}
	}

	protected void handle(final CGACommon.Event ev,final int a0code,final Object a0)
	{
		env.handle(this,ev,a0code,a0);
	}

	protected void handle(final CGACommon.Event ev)
	{
		env.handle(this,ev);
	}

	@Override
	public int compareTo(ICGANode other) {
		// Orders by region start offset only, so two distinct nodes at the same start compare as 0
		// although equals is false.
		CGARegion a=getRegion();
		IRegionXFile b=other.getRegion();
		int am=a.getStart();
		int bm=b.getStart();
		return am>bm?1:am<bm?-1:0;
	}

	@Override
	public long getObjectID() {
		return oid;
	}

}
