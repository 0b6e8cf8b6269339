// Stand-in for the Adjust SDK's AdjustEvent (com.adjust.sdk, shrunk to r.a.a.h), not served by Maven Central.
package r.a.a

/** An event for [eventToken] with its revenue, order id and callback parameters. */
class h(val eventToken: String) {
    var revenue: Double? = null
        private set
    var currency: String? = null
        private set
    var orderId: String? = null
        private set
    val callbackParameters = LinkedHashMap<String, String?>()

    /** Sets the revenue. */
    fun a(revenue: Double, currency: String?) {
        this.revenue = revenue
        this.currency = currency
    }

    /** Sets the order id, used to drop duplicate revenue events. */
    fun a(orderId: String?) {
        this.orderId = orderId
    }

    /** Adds a callback parameter. */
    fun a(key: String, value: String?) {
        callbackParameters[key] = value
    }
}
