/*
 * One participant's service, staff, birth date, resources and optional customer.
 */
package com.ixtazo.mobile

data class TimeParticipant(
    val serviceId: Long,
    val staffId: Long,
    val dateOfBirth: String,
    val resources: Set<Long> = emptySet(),
    val customerId: Long? = null,
)
