/*
 * Parses a JSON array string into LebiStoreProduct objects, building each product from its
 * element's JSON text, and keeps the raw string for toString. Malformed input or a non-object
 * element throws JSONException from the constructor.
 */
package com.galvivo.iapv4.lebi

import java.util.ArrayList

import org.json.JSONArray
import org.json.JSONException

class LebiStoreItemList @Throws(JSONException::class)
constructor(jsonItemListInfo: String) {
  var originalJson: String = ""
    internal set

  var lebiStoreProductList = ArrayList<LebiStoreProduct>()
    internal set

  init {
    originalJson = jsonItemListInfo
    lebiStoreProductList = createLebiProductList(JSONArray(originalJson))
  }

  @Throws(JSONException::class)
  private fun createLebiProductList(JAProduct: JSONArray?): ArrayList<LebiStoreProduct> {
    if (JAProduct == null) {
      throw JSONException("Invalid LebiStore product list")
    }

    val infoList = ArrayList<LebiStoreProduct>()
    var idx = 0
    val length = JAProduct.length()
    // The do-while runs only when length is positive, so "[]" yields an empty list. For a
    // three-element array, idx takes the values 0, 1 and 2, and the loop stops when ++idx reaches
    // 3.
    if (length > 0) {
      do {
        val JOProduct = JAProduct.getJSONObject(idx)
        val itemInfo = LebiStoreProduct(JOProduct.toString())
        infoList.add(itemInfo)
      } while (++idx < length)
    }
    return infoList
  }

  override fun toString(): String {
    return "LebiStore ItemList Info: " + originalJson
  }
}
