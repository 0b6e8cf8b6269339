/*
 * Parses the store list JSON into Store entries, each with a ServiceConfig, kept in order for
 * lookup by index. Being Serializable, an instance can travel in an intent extra, as ProxyActivity
 * reads it from "connection_info".
 */
package com.lanrania.sdk.iap;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stores this client can connect to, read from the app's global-appstores.json asset:
 * {"stores":[{"name":..., "downloadUrl":..., "service":{"action":..., "packageName":..., "minVersion":...}}]}.
 * Missing or unreadable text gives no stores.
 */
public class StoreConfig implements Serializable {

    private final List<Store> stores = new ArrayList<>();

    StoreConfig(String json) {
        // Covers null and empty text alike, leaving the list empty.
        if (TextUtils.isEmpty(json)) {
            return;
        }
        try {
            JSONArray array = new JSONObject(json).getJSONArray("stores");
            for (int i = 0; i < array.length(); i++) {
                // Stores are added one by one, so a failure partway keeps those already read: if
                // the second entry lacks "service", only the first remains.
                stores.add(new Store(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            Logger.error("StoreConfig", "global-appstores.json could not be parsed.", e);
        }
    }

    /**
     * Throws IndexOutOfBoundsException when there is no store at index.
     */
    Store getStore(int index) {
        return stores.get(index);
    }

    static class Store implements Serializable {
        final String name;
        final String downloadUrl;
        final ServiceConfig serviceConfig;

        /**
         * "service" is required and throws JSONException when absent, while a missing name or
         * downloadUrl gives empty text.
         */
        Store(JSONObject json) throws JSONException {
            name = json.optString("name");
            downloadUrl = json.optString("downloadUrl");
            serviceConfig = new ServiceConfig(json.getJSONObject("service"));
        }
    }

    static class ServiceConfig implements Serializable {
        final String action;
        final String packageName;
        final long minVersion;

        ServiceConfig(JSONObject json) {
            action = json.optString("action");
            packageName = json.optString("packageName");
            // 0 when the key is absent.
            minVersion = json.optLong("minVersion");
        }
    }
}
