/*
 * Holds the screen's labels, titles and placeholders as top-level composable lambdas, each
 * wrapping a single Text. Each lambda is created once, so callers pass the same object on every
 * composition instead of building a new one. Lambdas typed with a RowScope receiver fit
 * button-style content slots, whose content is laid out in a Row. The plain no-argument ones fit
 * title, label and placeholder slots. Most text comes from string resources, so it follows the
 * device locale.
 */
package com.ixtazo.mobile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics

internal val switchBusinessTitle: @Composable () -> Unit = @Composable {
    Text(stringResource(R.string.switch_business))
}

/**
 * The RowScope receiver is only needed to match the slot's type; the body uses nothing from it.
 */
internal val switchAndConnectLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(R.string.switch_and_connect))
}

internal val cancelConnectionLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(R.string.cancel_connection))
}

internal val dismissLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(R.string.dismiss))
}

internal val serverUrlLabel: @Composable () -> Unit = @Composable {
    Text(stringResource(R.string.server_url))
}

internal val serverUrlPlaceholder: @Composable () -> Unit = @Composable {
    // This is a literal rather than a string resource, so it stays the same in every locale.
    Text("https://your-business.example")
}

internal val connectLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(R.string.connect))
}

internal val connectScanQrLabel: @Composable RowScope.() -> Unit = @Composable {
    // Shares scan_business_qr with signInScanQrLabel, so changing that string changes both
    // screens.
    Text(stringResource(R.string.scan_business_qr))
}

internal val emailLabel: @Composable () -> Unit = @Composable {
    Text(stringResource(R.string.email))
}

internal val passwordLabel: @Composable () -> Unit = @Composable {
    Text(stringResource(R.string.password))
}

internal val signInLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(R.string.sign_in))
}

internal val signInScanQrLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(R.string.scan_business_qr))
}

internal val changeBusinessAddressLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(R.string.change_business_address))
}

// Decorative arrow, hidden from accessibility services
internal val previousMonthArrow: @Composable RowScope.() -> Unit = @Composable {
    // The empty block also sets no replacement description, so the arrow adds nothing to the
    // semantics merged into its parent.
    Text("‹", Modifier.clearAndSetSemantics { })
}

// Decorative arrow, hidden from accessibility services
internal val nextMonthArrow: @Composable RowScope.() -> Unit = @Composable {
    Text("›", Modifier.clearAndSetSemantics { })
}

internal val agendaRefreshLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(R.string.refresh))
}

internal val monthRefreshLabel: @Composable RowScope.() -> Unit = @Composable {
    // Uses the same string as agendaRefreshLabel, but maxLines = 1 keeps it on one line, where
    // Text's default would let it wrap.
    Text(stringResource(R.string.refresh), maxLines = 1)
}

internal val addCalendarLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(R.string.add_calendar))
}

internal val editAppointmentLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(R.string.edit_appointment))
}

internal val customerNameLabel: @Composable () -> Unit = @Composable {
    Text(stringResource(R.string.customer_name))
}

internal val customerEmailLabel: @Composable () -> Unit = @Composable {
    Text(stringResource(R.string.customer_email))
}

internal val customerPhoneLabel: @Composable () -> Unit = @Composable {
    // phone_number also backs guestPhoneLabel and profilePhoneLabel, so the three labels always
    // read the same.
    Text(stringResource(R.string.phone_number))
}

internal val groupNameLabel: @Composable () -> Unit = @Composable {
    Text(stringResource(R.string.group_name))
}

/**
 * The guest fields reuse the customer_name and customer_email strings, so editing those resources
 * renames both the customer and guest fields.
 */
internal val guestNameLabel: @Composable () -> Unit = @Composable {
    Text(stringResource(R.string.customer_name))
}

internal val guestEmailLabel: @Composable () -> Unit = @Composable {
    Text(stringResource(R.string.customer_email))
}

internal val guestPhoneLabel: @Composable () -> Unit = @Composable {
    Text(stringResource(R.string.phone_number))
}

internal val removeParticipantLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(R.string.remove_participant))
}

internal val addParticipantLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(R.string.add_participant))
}

internal val connectAnotherBusinessLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(R.string.connect_another_business))
}

internal val profilePhoneLabel: @Composable () -> Unit = @Composable {
    Text(stringResource(R.string.phone_number))
}

internal val savePreferencesLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(R.string.save_preferences))
}

internal val signOutLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(R.string.sign_out))
}
