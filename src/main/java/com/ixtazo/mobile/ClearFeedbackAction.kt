/*
 * Zero-argument callback that forwards each invocation to the model's clearFeedback().
 */
package com.ixtazo.mobile

internal class ClearFeedbackAction(
    private val model: PortalViewModel,
) : () -> Unit {
    override fun invoke() {
        model.clearFeedback()
    }
}
