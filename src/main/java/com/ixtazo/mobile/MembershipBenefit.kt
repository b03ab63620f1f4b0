/*
 * Immutable value with a remaining count, status text, a nullable expiry and barber, and branch
 * and service id sets.
 */
package com.ixtazo.mobile

import java.time.Instant

data class MembershipBenefit(
    val id: Long,
    val customerId: Long,
    val name: String,
    val remaining: Int,
    val status: String,
    val expiresAt: Instant?,
    val branchIds: Set<Long>,
    val serviceIds: Set<Long>,
    val barberId: Long?,
)
