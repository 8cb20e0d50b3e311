/*
 * Stand-in for the MSA device identifier SDK (a device service, not rebuilt): 
 * the supplier of the device ids.
 */
package com.bun.miitmdid.interfaces;

public interface IdSupplier {
    String getOAID();
}
