// Stand-in for Huawei HMS Core's OnFailureListener (com.huawei.hmf:tasks), not served by Maven Central.
package com.huawei.hmf.tasks

fun interface OnFailureListener {
    fun onFailure(e: Exception)
}
