/*
 * Declares a referent that can also report its typed signature.
 */
package com.esri.lang.cga.ast;

public interface ITypedReferent extends IReferent{
	Signature getSignature();
}
