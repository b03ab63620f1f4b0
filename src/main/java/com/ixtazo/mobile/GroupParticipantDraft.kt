/*
 * Holds one group participant's editable form fields under a key, with text fields defaulting to
 * empty and ids to null.
 */
package com.ixtazo.mobile

internal data class GroupParticipantDraft(
    val key: Long,
    val customerId: Long? = null,
    val name: String = "",
    val email: String = "",
    val dateOfBirth: String = "",
    val serviceId: Long? = null,
    val staffId: Long? = null,
    val membershipId: Long? = null,
    val resourceIds: Set<Long> = emptySet(),
    val phone: String = "",
    val notificationConsent: Boolean = false,
)
