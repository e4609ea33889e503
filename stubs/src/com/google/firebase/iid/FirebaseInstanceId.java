// Stand-in for Firebase instance ids, whose servers can't be reached here:
// the token is made once and kept, and comes back through a play-services-tasks Task.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        // Returns a task that is already complete, unlike Firebase, whose task completes after a
        // server call.
        return Tasks.forResult(() -> token);
    }
}
