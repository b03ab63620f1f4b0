/*
 * Describes a bookable branch service with duration, minor-unit price, resource requirements and
 * price visibility.
 */
package com.ixtazo.mobile

data class Service(val id: Long, val branchId: Long, val name: String, val duration: Int, val priceMinor: Long, val requirements: List<ResourceRequirement> = emptyList(), val showPrice: Boolean = true)
