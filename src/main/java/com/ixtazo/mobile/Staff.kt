/*
 * Staff member of a branch with the ids of services offered.
 */
package com.ixtazo.mobile

data class Staff(val id: Long, val branchId: Long, val name: String, val serviceIds: Set<Long>)
