// Stand-in for Firebase InstanceIdResult: the token of this app instance.
package com.google.firebase.iid;

/**
 * Lacks Firebase's getId().
 */
public interface InstanceIdResult {
    String getToken();
}
