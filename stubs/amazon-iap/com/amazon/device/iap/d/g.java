// Stand-in for the Amazon Appstore IAP SDK's PurchaseUpdatesResponse (shrunk name com.amazon.device.iap.d.g), not served by Maven Central.
package com.amazon.device.iap.d;

import java.util.List;

public final class g {
    public enum a { SUCCESSFUL, FAILED, NOT_SUPPORTED }

    private final i requestId;
    private final a status;
    private final j userData;
    private final List<h> receipts;
    private final boolean hasMore;

    public g(i requestId, a status, j userData, List<h> receipts, boolean hasMore) {
        this.requestId = requestId;
        this.status = status;
        this.userData = userData;
        this.receipts = receipts;
        this.hasMore = hasMore;
    }

    /** receipts */
    public List<h> a() {
        return receipts;
    }

    /** requestStatus */
    public a b() {
        return status;
    }

    /** userData */
    public j c() {
        return userData;
    }

    /** hasMore */
    public boolean d() {
        return hasMore;
    }

    @Override
    public String toString() {
        return "PurchaseUpdatesResponse(" + requestId + ", " + status + ", receipts=" + receipts.size()
                + ", hasMore=" + hasMore + ")";
    }
}
