/*
 * Receives events raised for CGA nodes, optionally with a child index and a return value, and
 * answers each with a CGAException.
 */
package com.esri.lang.cga;

import com.esri.lang.cga.ast.CGACommon;
import com.esri.lang.cga.ast.CGANode;

public interface ICGANodeCallback {

    CGAException handle(CGANode node, CGACommon.Event event);

    CGAException handle(CGANode node, CGACommon.Event event, int inChildIdx, Object returnValue);
}
