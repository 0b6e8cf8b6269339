// Stand-in for the Facebook SDK's cloud gaming DaemonRequest (com.facebook:facebook-gamingservices), not served by Maven Central.
package com.facebook.gamingservices.cloudgaming;

import com.facebook.q0;

public final class DaemonRequest {
    private DaemonRequest() {
    }

    /** Receives the answer of a cloud gaming call. */
    public interface Callback {
        void onCompleted(q0 response);
    }
}
