// Stand-in for the Amazon Appstore IAP SDK's PurchaseResponse (shrunk name com.amazon.device.iap.d.f), not served by Maven Central.
package com.amazon.device.iap.d;

public final class f {
    public enum a { SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_PURCHASED, NOT_SUPPORTED }

    private final i requestId;
    private final a status;
    private final j userData;
    private final h receipt;

    public f(i requestId, a status, j userData, h receipt) {
        this.requestId = requestId;
        this.status = status;
        this.userData = userData;
        this.receipt = receipt;
    }

    /** receipt; only a SUCCESSFUL response carries one */
    public h a() {
        return receipt;
    }

    /** requestStatus */
    public a b() {
        return status;
    }

    /** userData */
    public j c() {
        return userData;
    }

    @Override
    public String toString() {
        return "PurchaseResponse(" + requestId + ", " + status + ", " + userData + ", " + receipt + ")";
    }
}
