/*
 * Caches one Property per file name, so all callers share its in-memory map; the context overload
 * first replaces the shared init context.
 */
package com.prilerex.hivecore

import android.content.Context

object PropertyManager {
  private val propertyMap: MutableMap<String, Property> = mutableMapOf()

  fun getInstance(context: Context, fileName: String): Property {
    HiveCoreInitProvider.initContext = context.applicationContext
    return getInstance(fileName)
  }

  fun getInstance(fileName: String): Property {
    return propertyMap.getOrPut(fileName) { Property(fileName) }
  }
}
