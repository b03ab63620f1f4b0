/*
 * Names a branch resource together with its capacity.
 */
package com.ixtazo.mobile

data class SharedResource(val id: Long, val branchId: Long, val name: String, val capacity: Int)
