/*
 * Offers key-value data-store calls as a thin pass-through. Each method forwards its arguments and
 * listener unchanged to the matching DataStoreImpl call, which does the work and reports back
 * through one of the four listener interfaces declared here. Nothing is stored or checked in this
 * object, so null keys and values reach DataStoreImpl as given.
 */
package com.galvivo

import android.annotation.SuppressLint

import com.galvivo.datastore.DataStoreImpl

@SuppressLint("StaticFieldLeak")
object DataStore {
    interface DataStoreGetListener {
        fun onDataStoreGet(result: ResultAPI, data: String)
    }

    interface DataStoreSetListener {
        fun onDataStoreSet(result: ResultAPI)
    }

    interface DataStoreMyDataListener {
        fun onDataStoreMyData(result: ResultAPI, myData: kotlin.collections.MutableMap<String, String>? )
    }

    interface DataStoreUsersDataListener {
        fun onDataStoreUsersData(result: ResultAPI, key: String?, usersData: kotlin.collections.MutableMap<Long, String?>?)
    }

    fun get (key: String?, listener: DataStoreGetListener) {
        DataStoreImpl.get(key, listener)
    }

    fun set (key: String?, value: String?, listener: DataStoreSetListener) {
        DataStoreImpl.set(key, value, listener)
    }

    fun set (data: Map<String, String>, listener: DataStoreSetListener) {
        DataStoreImpl.set(data, listener)
    }

    fun getMyData (listener: DataStoreMyDataListener) {
        DataStoreImpl.getMyData(listener)
    }

    fun getUsersData (key: String?, listener: DataStoreUsersDataListener) {
        DataStoreImpl.getUsersData(key, listener)
    }
}
