// Stand-in for the Amazon Appstore IAP SDK's ProductDataResponse (shrunk name com.amazon.device.iap.d.d), not served by Maven Central.
package com.amazon.device.iap.d;

import java.util.Map;
import java.util.Set;

public final class d {
    public enum a { SUCCESSFUL, FAILED, NOT_SUPPORTED }

    private final i requestId;
    private final a status;
    private final Map<String, c> productData;
    private final Set<String> unavailableSkus;

    public d(i requestId, a status, Map<String, c> productData, Set<String> unavailableSkus) {
        this.requestId = requestId;
        this.status = status;
        this.productData = productData;
        this.unavailableSkus = unavailableSkus;
    }

    /** productData */
    public Map<String, c> a() {
        return productData;
    }

    /** requestStatus */
    public a b() {
        return status;
    }

    @Override
    public String toString() {
        return "ProductDataResponse(" + requestId + ", " + status + ", products=" + productData.keySet()
                + ", unavailable=" + unavailableSkus + ")";
    }
}
