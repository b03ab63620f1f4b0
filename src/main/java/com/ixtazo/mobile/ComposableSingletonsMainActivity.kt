package com.ixtazo.mobile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics

/**
 * Each lambda captures no state, so a single top-level instance is created once and reused at
 * every call site.
 */
internal val lambda1396861599: @Composable () -> Unit = @Composable {
    Text(stringResource(R.string.switch_business))
}

/**
 * The RowScope receiver means these fit only slots typed RowScope.() -> Unit. They cannot be
 * passed where a plain () -> Unit is expected.
 */
internal val lambda1745179992: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(R.string.switch_and_connect))
}

internal val lambda1743345626: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(R.string.cancel_connection))
}

internal val lambda1468719727: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(R.string.dismiss))
}

internal val lambda1240510894: @Composable () -> Unit = @Composable {
    Text(stringResource(R.string.server_url))
}

internal val lambda536647919: @Composable () -> Unit = @Composable {
    // This is literal text rather than a string resource, so it is not translated with the other
    // labels.
    Text("https://your-business.example")
}

internal val lambda306339224: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(R.string.connect))
}

internal val lambda925432662: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(R.string.scan_business_qr))
}

internal val lambda1448868568: @Composable () -> Unit = @Composable {
    Text(stringResource(R.string.email))
}

internal val lambda903974799: @Composable () -> Unit = @Composable {
    Text(stringResource(R.string.password))
}

internal val lambda1418733998: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(R.string.sign_in))
}

internal val lambda778052560: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(R.string.scan_business_qr))
}

internal val lambda350376965: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(R.string.change_business_address))
}

// Decorative arrow, hidden from accessibility services
internal val lambda836592740: @Composable RowScope.() -> Unit = @Composable {
    // The empty block adds no replacement semantics, so nothing is announced for the arrow.
    Text("‹", Modifier.clearAndSetSemantics { })
}

// Decorative arrow, hidden from accessibility services
internal val lambda1670138565: @Composable RowScope.() -> Unit = @Composable {
    Text("›", Modifier.clearAndSetSemantics { })
}

internal val lambda875837244: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(R.string.refresh))
}

internal val lambda2012471099: @Composable RowScope.() -> Unit = @Composable {
    // maxLines = 1 keeps this label on one line, and text that does not fit is clipped by the
    // default overflow. The refresh label above can wrap instead.
    Text(stringResource(R.string.refresh), maxLines = 1)
}

internal val lambda1446815029: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(R.string.add_calendar))
}

internal val lambda70205332: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(R.string.edit_appointment))
}

internal val lambda450588629: @Composable () -> Unit = @Composable {
    Text(stringResource(R.string.customer_name))
}

internal val lambda1712092862: @Composable () -> Unit = @Composable {
    Text(stringResource(R.string.customer_email))
}

internal val lambda1460595235: @Composable () -> Unit = @Composable {
    Text(stringResource(R.string.phone_number))
}

internal val lambda759653698: @Composable () -> Unit = @Composable {
    Text(stringResource(R.string.group_name))
}

/**
 * These use the same resources as the earlier customer name, email and phone labels but are
 * separate instances, so each set can change on its own.
 */
internal val lambda468105779: @Composable () -> Unit = @Composable {
    Text(stringResource(R.string.customer_name))
}

internal val lambda1691578300: @Composable () -> Unit = @Composable {
    Text(stringResource(R.string.customer_email))
}

internal val lambda1057279291: @Composable () -> Unit = @Composable {
    Text(stringResource(R.string.phone_number))
}

internal val lambda928668706: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(R.string.remove_participant))
}

internal val lambda609910561: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(R.string.add_participant))
}

internal val lambda1336450845: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(R.string.connect_another_business))
}

internal val lambda1965950267: @Composable () -> Unit = @Composable {
    Text(stringResource(R.string.phone_number))
}

internal val lambda1386993061: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(R.string.save_preferences))
}

internal val lambda1604316236: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(R.string.sign_out))
}
