/*
 * Immutable plan value; branchIds defaults to an empty set and allowAutoRenew to false when
 * omitted.
 */
package com.ixtazo.mobile

data class MembershipPlan(
    val id: Long,
    val name: String,
    val quantity: Int,
    val periodDays: Int,
    val priceMinor: Long,
    val terms: String,
    val branchIds: Set<Long> = emptySet(),
    val allowAutoRenew: Boolean = false,
)
