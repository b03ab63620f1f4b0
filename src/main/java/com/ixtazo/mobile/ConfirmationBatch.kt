/*
 * Groups confirmation rows for one owner, with changed defaulting to false.
 */
package com.ixtazo.mobile

internal data class ConfirmationBatch(
    val owner: PreferenceAccount,
    val rows: List<ConfirmationRow>,
    val changed: Boolean = false,
)
