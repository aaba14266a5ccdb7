/*
 * Stand-in for the runtime-permission helper's callback (not served): told that the permissions
 * were granted, or which one was denied.
 */
package com.anthonycr.grant;

public abstract class PermissionsResultAction {
    public abstract void onGranted();

    public abstract void onDenied(String permission);
}
