package com.wifipix.loc.interfaces;

/**
 * Stand-in for the listener type of another indoor location SDK (wifipix). QKLocMgr imports it
 * and keeps a field of it, but never calls it, so it is empty.
 */
public interface OnLocationChangedListener {
}
