/*
 * Renders the customer's profile from model.portal and sends changes through PortalViewModel. The
 * notification switch, channels, phone and birth date are local drafts, re-seeded whenever the
 * matching portal value changes, and reach the server only through model.preferences on save. A
 * new photo goes from the system content picker to uploadAccountPhoto. The current photo is
 * fetched and decoded in produceState, keyed on server, path and revision. Push, language, contact
 * and sign-out controls call the model directly, and every button is disabled while model.busy is
 * set.
 */
package com.ixtazo.mobile

import android.Manifest
import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The profile: photo, notification preferences, push on this device, language, contact and sign-out. */
@Composable
internal fun ProfileTab(model: PortalViewModel, activity: MainActivity, onConnectAnother: () -> Unit) {
    val portal = model.portal
    // The form starts from the server's values and starts over when a refresh brings new ones.
    var enabled by rememberSaveable(portal.notificationsEnabled) { mutableStateOf(portal.notificationsEnabled) }
    // Each draft is keyed on its own portal field, so a refresh resets only the fields whose
    // server value changed.
    var channels by rememberSaveable(portal.channels) { mutableStateOf(portal.channels) }
    var phone by rememberSaveable(portal.userPhone) { mutableStateOf(portal.userPhone) }
    // The birth date is edited as text, empty when the portal has none.
    var dateOfBirth by rememberSaveable(portal.dateOfBirth) { mutableStateOf(portal.dateOfBirth?.toString().orEmpty()) }
    // today is the profile's date for the current instant, used as both reference dates of the
    // birth field below.
    val today = portal.profileDate(Instant.now())
    val scope = rememberCoroutineScope()
    // The picker is another app; a cancelled pick gives no uri.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) model.finishAvatarSelection() else scope.launch { uploadAccountPhoto(activity, uri, model) }
    }
    // Push is turned on whatever the answer: without the permission enablePush reports it unavailable.
    val notifications = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { model.enablePush() }
    // Fetched and decoded off the main thread, again whenever the photo changes.
    val avatar by produceState<Bitmap?>(null, model.server, portal.avatarPath, model.avatarRevision) {
        // A blank path gives null without fetching; avatarRevision is a key, so a new revision
        // reloads even when the path is unchanged.
        value = if (portal.avatarPath.isBlank()) null else withContext(Dispatchers.IO) { decodeNativeImage(model, portal.avatarPath, true) }
    }
    ScreenColumn {
        Heading(stringResource(R.string.your_profile))
        // Nothing is drawn until a bitmap exists; the user's name is its content description.
        avatar?.let { Image(it.asImageBitmap(), portal.userName, Modifier.size(96.dp).clip(CircleShape)) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton({
                // beginAvatarSelection comes before the picker opens; the picker callback above
                // ends it with finishAvatarSelection on cancel or starts the upload otherwise.
                model.beginAvatarSelection()
                picker.launch("image/*")
            }, enabled = !model.busy, content = NativeFeatureLabels.changeAvatarLabel)
            // Remove is offered only while an avatar path is set.
            if (portal.avatarPath.isNotBlank()) TextButton(model::removeAvatar, enabled = !model.busy, content = NativeFeatureLabels.removeAvatarLabel)
        }
        // The whole row is toggleable with the Switch role and the Switch gets a null callback, so
        // a tap anywhere on the row flips the draft and accessibility sees one control.
        Row(
            Modifier.fillMaxWidth().toggleable(enabled, role = Role.Switch) { enabled = it },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(stringResource(R.string.notifications_enabled), Modifier.weight(1f))
            Switch(enabled, null)
        }
        Text(stringResource(R.string.notification_channels), style = MaterialTheme.typography.titleMedium)
        // The rows follow the channels that notificationReadiness returns; channels only records
        // which of them are ticked.
        model.notificationReadiness().forEach { (channel, readiness) ->
            Row(
                Modifier.fillMaxWidth().toggleable(channel in channels, role = Role.Checkbox) {
                    // toggleable reports true only when the channel is absent, so it is never
                    // added twice.
                    channels = if (it) channels + channel else channels - channel
                },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Checkbox(channel in channels, null)
                Column {
                    // Any channel other than sms or push is labelled as email.
                    Text(stringResource(when (channel) {
                        "sms" -> R.string.sms
                        "push" -> R.string.push
                        else -> R.string.email
                    }))
                    Text(stringResource(when (readiness) {
                        ChannelReadiness.Ready -> R.string.channel_ready
                        ChannelReadiness.Unavailable -> R.string.channel_unavailable
                        ChannelReadiness.DeviceRequired -> R.string.channel_device_required
                        ChannelReadiness.Unknown -> R.string.channel_readiness_unknown
                    }), style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        Field(phone, { phone = it }, profilePhoneLabel, type = KeyboardType.Phone)
        // Both reference dates are today, unlike the group form, which checks against the
        // appointment date.
        DateOfBirthField(dateOfBirth, { dateOfBirth = it }, today, today, optional = true)
        Text(stringResource(R.string.unsubscribe_explanation), style = MaterialTheme.typography.bodySmall)
        // The drafts reach the server only through this call, all four together.
        Button({ model.preferences(enabled, channels, phone, dateOfBirth) }, Modifier.fillMaxWidth(), enabled = !model.busy, content = savePreferencesLabel)
        Text(stringResource(R.string.push_notice))
        // pushReady picks the button: disable directly, or enable through the notification
        // permission request, whose callback calls enablePush either way.
        if (model.pushReady) {
            OutlinedButton(model::disablePush, Modifier.fillMaxWidth(), enabled = !model.busy, content = NativeFeatureLabels.disablePushLabel)
        } else {
            OutlinedButton({ notifications.launch(Manifest.permission.POST_NOTIFICATIONS) }, Modifier.fillMaxWidth(), enabled = !model.busy, content = NativeFeatureLabels.enablePushLabel)
        }
        // Language names stay in their own language, untranslated.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A chip is selected only when model.locale equals its tag exactly.
            listOf("en" to "English", "sr-Cyrl" to "Српски", "sr-Latn" to "Srpski").forEach { (tag, name) ->
                FilterChip(model.locale == tag, { model.language(tag) }, { Text(name) })
            }
        }
        Text(stringResource(R.string.contact_business), style = MaterialTheme.typography.titleMedium)
        // Each contact line is shown only when its portal value is non-blank.
        if (portal.phone.isNotBlank()) Text(portal.phone)
        if (portal.contactEmail.isNotBlank()) Text(portal.contactEmail)
        OutlinedButton(onConnectAnother, Modifier.fillMaxWidth(), enabled = !model.busy, content = connectAnotherBusinessLabel)
        TextButton(model::logout, Modifier.fillMaxWidth(), enabled = !model.busy, content = signOutLabel)
    }
}
