/*
 * Shows a modal dialog for the batch held in model.confirmation, with one card per row giving the
 * appointment's details and the delivery state of each confirmation message channel. Nothing is
 * drawn while that batch is null. Every action goes back to the view model: dismissing calls
 * dismissConfirmation, the retry buttons call retryConfirmation with the appointment id and
 * channel, and the bottom button calls refreshConfirmation. While confirmationBusy is true, a
 * progress bar is shown and the retry and refresh buttons are disabled. Status strings are turned
 * into localized labels by confirmationStatus.
 */
package com.ixtazo.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Composable that draws the confirmation dialog for the current batch, or nothing when there is
 * none.
 */
@Composable
fun AppointmentConfirmationDialog(model: PortalViewModel) {
    // A null confirmation makes the composable return at once, so no Dialog enters the
    // composition.
    val batch = model.confirmation ?: return
    // The first Dialog argument is its onDismissRequest, so a back press or an outside tap has the
    // same effect as the Dismiss button.
    Dialog(model::dismissConfirmation) { LocalizedDialogContent(model.locale) {
        Surface(shape = RoundedCornerShape(20.dp)) {
            // fillMaxHeight(0.9f) caps the dialog at 90% of the available height so long batches
            // scroll. Because padding comes after verticalScroll, the 20dp inset scrolls with the
            // content.
            Column(
                Modifier.fillMaxWidth().fillMaxHeight(0.9f).verticalScroll(rememberScrollState()).padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(stringResource(R.string.confirmation_details), fontWeight = FontWeight.Bold, modifier = Modifier.semantics { heading() })
                if (model.confirmationBusy) LinearProgressIndicator(Modifier.fillMaxWidth())
                if (batch.changed) {
                    Text(stringResource(R.string.confirmation_changed), style = MaterialTheme.typography.bodySmall)
                }
                batch.rows.forEach { row ->
                    val item = row.appointment
                    // The start time is shown in the appointment's own zone, not the device zone.
                    // For example, an instant of 14:30 UTC in a zone at +01:00 shows as 15:30.
                    // ZoneId.of throws on an unrecognised zone id.
                    val time = item.startsAt.atZone(ZoneId.of(item.timezone))
                        .format(DateTimeFormatter.ofPattern("HH:mm"))
                    Card(Modifier.fillMaxWidth()) {
                        Column(
                            Modifier.padding(14.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            Text(item.service, fontWeight = FontWeight.Bold)
                            Text(statusText(item.status))
                            Text(stringResource(R.string.suggested_time, item.localDate().toString(), time))
                            Text(item.timezone, style = MaterialTheme.typography.bodySmall)
                            // Blank parts are dropped before joining, so empty fields leave no
                            // stray separators. For example, customer "A", staff "" and branch "B"
                            // give "A · B".
                            Text(listOf(item.customer, item.staff, item.branch).filter(String::isNotBlank).joinToString(" · "))
                            if (item.address.isNotBlank()) Text(item.address)
                            if (item.resources.isNotEmpty()) {
                                Text(item.resources.joinToString(" · "))
                            }
                            when {
                                // statusError is checked first, so an error shows the unconfirmed
                                // notice even if the status is not known. When neither branch
                                // matches, no line is drawn.
                                row.statusError -> Text(
                                    stringResource(R.string.notification_status_unconfirmed),
                                    style = MaterialTheme.typography.bodySmall,
                                )
                                !row.statusKnown -> Text(
                                    stringResource(R.string.checking_notification_status),
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                            // isNullOrEmpty is true for a null receipt, null channels or an empty
                            // list, so each of these cases shows the no-messages notice once the
                            // status is known.
                            if (row.statusKnown && row.receipt?.channels.isNullOrEmpty()) {
                                Text(
                                    stringResource(R.string.no_confirmation_messages),
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                            // A channel value other than "email" or "sms" gets the push label.
                            row.receipt?.channels?.forEach { channel ->
                                val channelName = stringResource(when (channel.channel) {
                                    "email" -> R.string.email
                                    "sms" -> R.string.sms
                                    else -> R.string.push
                                })
                                // Until the status is known, each channel is shown with the
                                // unknown label rather than its reported status.
                                Text(
                                    "$channelName · ${confirmationStatus(if (row.statusKnown) channel.status else "unknown")}",
                                    fontWeight = FontWeight.Medium,
                                )
                                // The breakdown appears only when the counts total more than one
                                // message, so a single-message channel shows just its status line.
                                // A missing key shows as 0. Keys outside these seven add to the
                                // sum but are not listed.
                                if (row.statusKnown && channel.counts.values.sum() > 1) {
                                    Text(
                                        stringResource(
                                            R.string.notification_result_counts,
                                            channel.counts["delivered"] ?: 0,
                                            channel.counts["accepted"] ?: 0,
                                            channel.counts["failed"] ?: 0,
                                            channel.counts["unknown"] ?: 0,
                                            channel.counts["pending"] ?: 0,
                                            channel.counts["sending"] ?: 0,
                                            channel.counts["skipped"] ?: 0,
                                        ),
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                }
                                // A retry button appears only for channels named by
                                // row.retryChannels() and only once the status is known. It is
                                // disabled while the model is busy.
                                if (row.statusKnown && channel.channel in row.retryChannels()) {
                                    OutlinedButton(
                                        onClick = { model.retryConfirmation(item.id, channel.channel) },
                                        enabled = !model.confirmationBusy,
                                    ) {
                                        Text(stringResource(R.string.retry_failed_channel, channelName))
                                    }
                                }
                            }
                        }
                    }
                }
                Text(stringResource(R.string.notification_delivery_notice), style = MaterialTheme.typography.bodySmall)
                // Refresh is disabled while confirmationBusy is true, so it can't be pressed again
                // during a busy period.
                OutlinedButton(model::refreshConfirmation, Modifier.fillMaxWidth(), enabled = !model.confirmationBusy) { Text(stringResource(R.string.refresh_notification_status)) }
                TextButton(model::dismissConfirmation) { Text(stringResource(R.string.dismiss)) }
            }
        }
    } }
}

/**
 * Maps a delivery status string to its localized label. Any value not listed, including the
 * literal "unknown" passed for rows whose status is not yet known, falls back to
 * notification_unknown.
 */
@Composable
private fun confirmationStatus(status: String): String = stringResource(
    when (status) {
        "pending" -> R.string.notification_pending
        "sending" -> R.string.notification_sending
        "accepted" -> R.string.notification_accepted
        "delivered" -> R.string.notification_delivered
        "failed" -> R.string.notification_failed
        "partial" -> R.string.notification_partial
        "skipped" -> R.string.notification_skipped
        else -> R.string.notification_unknown
    },
)
