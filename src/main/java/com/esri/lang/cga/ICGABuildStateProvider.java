/*
 * Supplies build states, either for a file, which may fail with an I/O error, or from raw source
 * text.
 */
package com.esri.lang.cga;

import org.corebounce.io.XFile;

public interface ICGABuildStateProvider  {
    ICGABuildState getBuildState(XFile file) throws CGAException.IOError;

    ICGABuildState create(String source);
}
