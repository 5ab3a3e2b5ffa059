/*
 * Source of one CGA file: line start offsets, substrings by position and length, the full text and
 * its length.
 */
package com.esri.lang.cga;

import com.esri.lang.cga.ast.IReferent;

public interface ICGABuildState extends IReferent {
    public int getLineStart(int lineZeroBased);

    public String get(int pos, int len);

    public String getCGASourceCode();

    public int getLength();

}
