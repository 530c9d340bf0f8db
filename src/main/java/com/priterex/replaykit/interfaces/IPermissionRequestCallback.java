/*
 * PermissionRequestFragment calls exactly one of these per request.
 */
package com.priterex.replaykit.interfaces;

/**
 * Answer to a runtime permission request: grant when every permission asked for is held.
 */
public interface IPermissionRequestCallback {
    void onPermissionGrant();

    void onPermissionDeny();
}
