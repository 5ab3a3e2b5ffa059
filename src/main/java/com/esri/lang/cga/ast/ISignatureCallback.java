/*
 * Callback notified with an event and the signature it concerns.
 */
package com.esri.lang.cga.ast;

public interface ISignatureCallback {
  public void handle(CGACommon.Event event, Signature sig); 
}
