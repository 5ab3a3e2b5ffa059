/*
 * String literal subtype for paths; both constructors just delegate to StrLiteral, one with an
 * explicit referring file reference.
 */
package com.esri.lang.cga.ast;

import com.esri.lang.cga.CGAFileReference;
import com.esri.lang.cga.CGAFunctionEnvironment;

import org.antlr.runtime.tree.Tree;

public class CGAPathLiteral extends StrLiteral
{
	public CGAPathLiteral(final CGAFileReference referringCGAFile,
						  final CGAFunctionEnvironment env, final Tree treeNode)
	{
		super(referringCGAFile,env, treeNode);
	}

	public CGAPathLiteral(final CGAFunctionEnvironment env, final Tree treeNode)
	{
		super(env, treeNode);
	}
}
