package com.daldaren.android;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Firebase's part of FirebaseInstanceId, which cannot reach Google here: answers getInstanceId with
 * the token the push service has issued to this install (null: the service is unreachable). Use
 * with instrumentedPackages "com.google.firebase.iid".
 */
@Implements(FirebaseInstanceId.class)
public class ShadowFirebaseInstanceId {

    public static String token = "fcm-token-1";

    @Implementation
    protected Task<InstanceIdResult> getInstanceId() {
        if (token == null)
            return Tasks.forException(new java.io.IOException("SERVICE_NOT_AVAILABLE"));
        final String issued = token;
        return Tasks.forResult(new InstanceIdResult() {
            public String getId() {
                return "install-1";
            }

            public String getToken() {
                return issued;
            }
        });
    }
}
