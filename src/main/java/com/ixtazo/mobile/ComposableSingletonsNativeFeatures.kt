package com.ixtazo.mobile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * Holds fixed composable text slots. Each val is built once, when this object is first used, so
 * every caller gets the same lambda instance instead of a new one on each recomposition.
 */
object `ComposableSingletons$NativeFeaturesKt` {
    /**
     * Vals typed RowScope.() -> Unit fit slots that lay their content out in a row, such as
     * Material3 button content. The receiver must match the slot's parameter type, or the call
     * site will not compile.
     */
    internal val `lambda$_1816679360`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.google_sign_in))
    }

    internal val `lambda$359247799`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.facebook_sign_in))
    }

    internal val `lambda$7280852`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.create_account))
    }

    internal val `lambda$_2133546997`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.forgot_password))
    }

    internal val `lambda$_639558864`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.reset_password))
    }

    /**
     * Vals with no receiver fit plain slots, such as a text field label. They cannot be swapped
     * with the RowScope vals without changing the slot type.
     */
    internal val `lambda$280507643`: @Composable () -> Unit = {
        Text(stringResource(R.string.full_name))
    }

    internal val `lambda$511716640`: @Composable () -> Unit = {
        Text(stringResource(R.string.email))
    }

    internal val `lambda$1973367794`: @Composable () -> Unit = {
        Text(stringResource(R.string.reset_token))
    }

    internal val `lambda$1332281651`: @Composable () -> Unit = {
        Text(stringResource(R.string.password))
    }

    internal val `lambda$450277482`: @Composable () -> Unit = {
        Text(stringResource(R.string.confirm_password))
    }

    /**
     * The dismiss label is shared by several separate vals in this object. Editing or removing one
     * changes only the callers that reference that val.
     */
    internal val `lambda$_1291495613`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.dismiss))
    }

    internal val `lambda$_360179089`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.change_avatar))
    }

    internal val `lambda$1297847756`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.remove_avatar))
    }

    internal val `lambda$1780749890`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.disable_push))
    }

    internal val `lambda$_1085204469`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.enable_push))
    }

    internal val `lambda$1425546541`: @Composable () -> Unit = {
        Text(stringResource(R.string.reminder_schedule))
    }

    internal val `lambda$_1067457238`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.remove))
    }

    internal val `lambda$430082953`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.add_reminder))
    }

    internal val `lambda$_884481064`: @Composable () -> Unit = {
        Text(stringResource(R.string.notes))
    }

    internal val `lambda$1496494146`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.save_changes))
    }

    internal val `lambda$155623937`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel_group))
    }

    internal val `lambda$_2121746516`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.reschedule_group))
    }

    internal val `lambda$_781442155`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.manage_group_participants))
    }

    internal val `lambda$1799434112`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.confirmation_details))
    }

    internal val `lambda$_1317785259`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel_appointment))
    }

    internal val `lambda$_522925781`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.save_reminders))
    }

    internal val `lambda$783962494`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.dismiss))
    }

    /**
     * This uses the same reschedule_group resource as an earlier val, but it is a distinct
     * instance. The two can diverge without affecting each other's callers.
     */
    internal val `lambda$410496103`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.reschedule_group))
    }

    internal val `lambda$_2095289350`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.dismiss))
    }

    internal val `lambda$439142777`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel_participant))
    }

    internal val `lambda$_1616341407`: @Composable () -> Unit = {
        Text(stringResource(R.string.customer_name))
    }

    internal val `lambda$264307722`: @Composable () -> Unit = {
        Text(stringResource(R.string.customer_email))
    }

    internal val `lambda$_155811223`: @Composable () -> Unit = {
        Text(stringResource(R.string.phone_number))
    }

    internal val `lambda$1948447965`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.add_participant))
    }

    internal val `lambda$1087442498`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.dismiss))
    }

    internal val `lambda$259985169`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.refresh))
    }

    internal val `lambda$1133478654`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.pay_now))
    }

    internal val `lambda$_297451404`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.check_payment))
    }

    internal val `lambda$_511691238`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel_unpaid_renewal))
    }

    internal val `lambda$175855914`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.older_payments))
    }

    internal val `lambda$1257664201`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.older_invoices))
    }

    internal val `lambda$605191394`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel_membership))
    }

    internal val `lambda$_1955494808`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.older_memberships))
    }

    internal val `lambda$_680977975`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.purchase_membership))
    }
}
