package com.daldavel.peppermint;

import org.json.JSONObject;

/**
 * Receives the reply of a Peppermint request.
 */
public interface PeppermintCallback {
    void run(JSONObject data);
}
