package com.ixtazo.mobile

/**
 * A shared resource a service needs, and how many of it.
 */
data class ResourceRequirement(val resourceId: Long, val quantity: Int)
