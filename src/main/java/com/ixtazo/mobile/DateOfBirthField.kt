/*
 * Shows a date-of-birth entry made of a text field and a button that opens the platform date
 * picker, and both write back through onChange. On every recomposition the current text is run
 * through parseDateOfBirth, completedYears and validDateOfBirth, and the supporting text, error
 * state and age line all follow from those results. The open dialog is kept in Compose state, so a
 * new tap, or the field leaving composition, dismisses the earlier dialog.
 */
package com.ixtazo.mobile

import android.app.DatePickerDialog
import android.content.res.Configuration
import android.view.ContextThemeWrapper
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import java.time.LocalDate
import java.time.ZoneId

@Composable
fun DateOfBirthField(
    value: String,
    onChange: (String) -> Unit,
    targetDate: LocalDate,
    today: LocalDate,
    enabled: Boolean = true,
    optional: Boolean = false
) {
    val baseContext = LocalView.current.context
    val configuration = LocalConfiguration.current
    // The view's context is wrapped with a copy of the current configuration so the dialog uses
    // the same configuration as the composition. The remember keys rebuild the wrapper when either
    // value changes.
    val context = remember(baseContext, configuration) {
        ContextThemeWrapper(baseContext, baseContext.theme).apply {
            applyOverrideConfiguration(Configuration(configuration))
        }
    }
    var picker by remember { mutableStateOf<DatePickerDialog?>(null) }
    // When the wrapped context changes or the field leaves composition, any open dialog is closed
    // so it does not outlive its host.
    DisposableEffect(context) { onDispose { picker?.dismiss() } }

    val dateOfBirth = parseDateOfBirth(value)
    // Age is null whenever parsing fails, so the age line below cannot show.
    val age = dateOfBirth?.let { completedYears(it, targetDate) }
    val valid = validDateOfBirth(value, targetDate, today)

    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        OutlinedTextField(
            value = value,
            // Input is capped at the length of an ISO date (yyyy-MM-dd)
            onValueChange = { candidate -> onChange(candidate.take(10)) },
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
            label = { Text(stringResource(R.string.date_of_birth)) },
            placeholder = { Text(stringResource(R.string.date_of_birth_placeholder)) },
            supportingText = {
                Text(
                    stringResource(
                        when {
                            // Blank text is never flagged as an error. The invalid message takes
                            // priority over the optional or required hint.
                            value.isNotBlank() && !valid -> R.string.date_of_birth_invalid
                            optional -> R.string.date_of_birth_optional
                            else -> R.string.date_of_birth_required
                        }
                    )
                )
            },
            isError = value.isNotBlank() && !valid,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii),
            singleLine = true
        )
        // The picker opens on the parsed date, or on today if parsing fails or the date is after
        // today. Its month is zero-based, so picking March passes 2, which is stored as month 3.
        // LocalDate.toString gives yyyy-MM-dd, which fits the ten-character cap. Selectable days
        // run from 131 years before today up to today, each taken at start of day in the system
        // zone.
        TextButton(
            onClick = {
                val initialDate = dateOfBirth?.takeIf { it <= today } ?: today
                picker?.dismiss()
                val dialog = DatePickerDialog(
                    context,
                    { _, year, month, day ->
                        onChange(LocalDate.of(year, month + 1, day).toString())
                    },
                    initialDate.year,
                    initialDate.monthValue - 1,
                    initialDate.dayOfMonth
                )
                dialog.datePicker.minDate = today.minusYears(131)
                    .atStartOfDay(ZoneId.systemDefault())
                    .toInstant()
                    .toEpochMilli()
                dialog.datePicker.maxDate = today
                    .atStartOfDay(ZoneId.systemDefault())
                    .toInstant()
                    .toEpochMilli()
                dialog.show()
                picker = dialog
            },
            enabled = enabled
        ) {
            Text(stringResource(R.string.choose_birth_date))
        }
        // Both conditions are needed: valid gates the display, and the null check unwraps age.
        if (valid && age != null) {
            Text(
                stringResource(R.string.age_on_selected_date, age, targetDate.toString()),
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
