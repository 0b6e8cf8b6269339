// Stand-in for Huawei HMS Core's OnSuccessListener (com.huawei.hmf:tasks), not served by Maven Central.
package com.huawei.hmf.tasks

fun interface OnSuccessListener<T> {
    fun onSuccess(result: T)
}
