/*
 * Formats service prices and builds the labels shown when a service is picked.
 */
package com.ixtazo.mobile

import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

/**
 * Only an explicit false hides a price; null or any other value counts as visible.
 */
fun servicePriceVisibility(value: Any?): Boolean = value != false

fun money(value: Long, currency: String, locale: String): String {
    val format = NumberFormat.getCurrencyInstance(Locale.forLanguageTag(locale))
    try { format.currency = Currency.getInstance(currency) } catch (_: Exception) {}
    // Prices are held in minor units, so 1250 prints as 12.50; an unknown currency code keeps the
    // locale's default currency.
    return format.format(value / 100.0)
}

fun Service.selectionLabel(currency: String, locale: String, includeDuration: Boolean = false): String =
    buildList {
        add(name)
        if (includeDuration) add("$duration min")
        if (showPrice) add(money(priceMinor, currency, locale))
    }.joinToString(" · ")
