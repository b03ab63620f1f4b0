/*
 * Plain value record for a branch, including its timezone and address.
 */
package com.ixtazo.mobile

data class Branch(val id: Long, val name: String, val timezone: String, val address: String)
