/*
 * A customer record whose date of birth is optional and defaults to null.
 */
package com.ixtazo.mobile

import java.time.LocalDate

data class Customer(
    val id: Long,
    val name: String,
    val dateOfBirth: LocalDate? = null
)
