// Small working replacement of Firebase's InstanceIdResult (the Firebase SDK is not served by the
// registry): what FirebaseInstanceId.getInstanceId() yields.
package com.google.firebase.iid;

public interface InstanceIdResult {

    /** The token the push server addresses this installation by. */
    String getToken();
}
