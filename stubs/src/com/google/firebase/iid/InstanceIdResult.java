// Stand-in for Firebase's instance id result (Firebase's servers can't be reached here).
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
