/*
 * Holds ready-made Compose lambdas, each drawing one localized Text, for the app's auth, account,
 * reminder, group, participant and billing screens. Lambdas with a RowScope receiver fit a
 * row-shaped content slot such as a Material3 button's. Those without a receiver fit slots like a
 * text field's label. Each string is read through stringResource when the lambda composes, so the
 * wording follows the current configuration's locale. Screens just pass these values along; no
 * state is shared between them.
 */
package com.ixtazo.mobile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * Because this is a Kotlin object, every lambda is created once, on first access to the object.
 * Callers get the same instance on each use. Internal visibility keeps these values inside the
 * module.
 */
object NativeFeatureLabels {
    /**
     * The RowScope receiver gives this lambda the exact type of a row-shaped content slot, such as
     * a button's content. It can be passed straight in with no wrapping.
     */
    internal val googleSignInLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.google_sign_in))
    }

    internal val facebookSignInLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.facebook_sign_in))
    }

    internal val createAccountLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.create_account))
    }

    internal val forgotPasswordLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.forgot_password))
    }

    internal val resetPasswordLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.reset_password))
    }

    /**
     * There is no receiver here, so this lambda matches a plain composable slot such as a text
     * field's label, not a button's content.
     */
    internal val fullNameLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.full_name))
    }

    internal val accountEmailLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.email))
    }

    internal val resetTokenLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.reset_token))
    }

    internal val accountPasswordLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.password))
    }

    internal val confirmPasswordLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.confirm_password))
    }

    /**
     * Despite its name, this label shows R.string.dismiss. editorDismissLabel,
     * rescheduleDismissLabel and participantsDismissLabel use the same resource. Editing that
     * string changes all four at once.
     */
    internal val backToSignInLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.dismiss))
    }

    internal val changeAvatarLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.change_avatar))
    }

    internal val removeAvatarLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.remove_avatar))
    }

    internal val disablePushLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.disable_push))
    }

    internal val enablePushLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.enable_push))
    }

    internal val reminderScheduleLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.reminder_schedule))
    }

    internal val removeReminderLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.remove))
    }

    internal val addReminderLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.add_reminder))
    }

    internal val notesLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.notes))
    }

    internal val saveChangesLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.save_changes))
    }

    internal val cancelGroupLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel_group))
    }

    internal val rescheduleGroupLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.reschedule_group))
    }

    internal val manageGroupParticipantsLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.manage_group_participants))
    }

    internal val confirmationDetailsLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.confirmation_details))
    }

    internal val cancelAppointmentLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel_appointment))
    }

    internal val saveRemindersLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.save_reminders))
    }

    internal val editorDismissLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.dismiss))
    }

    /**
     * This label renders the same R.string.reschedule_group text as rescheduleGroupLabel. Only the
     * val differs, so both always show identical wording.
     */
    internal val rescheduleDialogLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.reschedule_group))
    }

    internal val rescheduleDismissLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.dismiss))
    }

    internal val cancelParticipantLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel_participant))
    }

    /**
     * The participant fields read customer_name and customer_email rather than the full_name and
     * email resources used by the account form. The two sets can therefore be worded differently.
     */
    internal val participantNameLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.customer_name))
    }

    internal val participantEmailLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.customer_email))
    }

    internal val participantPhoneLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.phone_number))
    }

    internal val addGroupParticipantLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.add_participant))
    }

    internal val participantsDismissLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.dismiss))
    }

    /**
     * The billing actions below each map to their own string resource. The only shared text is
     * dismiss, among the dialog-closing labels above.
     */
    internal val billingRefreshLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.refresh))
    }

    internal val payNowLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.pay_now))
    }

    internal val checkPaymentLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.check_payment))
    }

    internal val cancelUnpaidRenewalLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel_unpaid_renewal))
    }

    internal val olderPaymentsLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.older_payments))
    }

    internal val olderInvoicesLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.older_invoices))
    }

    internal val cancelMembershipLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel_membership))
    }

    internal val olderMembershipsLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.older_memberships))
    }

    /**
     * Every entry is a fixed val that takes no parameters. A label's text can only change through
     * its string resource, never through a value passed in by the caller.
     */
    internal val purchaseMembershipLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.purchase_membership))
    }
}
