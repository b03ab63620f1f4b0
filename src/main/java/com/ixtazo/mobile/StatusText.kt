package com.ixtazo.mobile

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * The label of an appointment status; a status with no label is shown as the server sent it.
 */
@Composable
fun statusText(status: String): String = when (status) {
    "pending" -> stringResource(R.string.status_pending)
    "confirmed" -> stringResource(R.string.status_confirmed)
    "checked_in" -> stringResource(R.string.status_checked_in)
    "in_progress" -> stringResource(R.string.status_in_progress)
    "completed" -> stringResource(R.string.status_completed)
    "cancelled" -> stringResource(R.string.status_cancelled)
    "no_show" -> stringResource(R.string.status_no_show)
    else -> status
}
