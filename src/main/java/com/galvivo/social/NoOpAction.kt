/*
 * A shared zero-argument callback that does nothing when invoked.
 */
package com.galvivo.social

internal object NoOpAction : () -> Unit {
    override fun invoke() {
    }

}
