/*
 * Stand-in for the MSA device identifier SDK (a device service, not rebuilt): 
 * the callback that receives the ids.
 */
package com.bun.miitmdid.interfaces;

public interface IIdentifierListener {
    void OnSupport(boolean isSupport, IdSupplier idSupplier);
}
