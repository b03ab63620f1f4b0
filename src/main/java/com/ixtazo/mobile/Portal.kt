/*
 * Holds one immutable snapshot of a portal: its branding, the signed-in user's profile and
 * settings, and the lists of branches, services, staff, customers, resources, memberships and
 * appointments.
 */
package com.ixtazo.mobile

import java.time.LocalDate

/**
 * Every property has a default, so Portal() builds a blank state with empty strings and lists,
 * userId 0, role "customer", only the "email" channel, notifications on and the light theme; since
 * all properties are val, a change means a new instance, usually through copy().
 */
data class Portal(
    val name: String = "",
    val color: String = "#283A29",
    val currency: String = "",
    val userId: Long = 0,
    val userName: String = "",
    val role: String = "customer",
    val branches: List<Branch> = emptyList(),
    val services: List<Service> = emptyList(),
    val staff: List<Staff> = emptyList(),
    val customers: List<Customer> = emptyList(),
    val resources: List<SharedResource> = emptyList(),
    val memberships: List<MembershipBenefit> = emptyList(),
    val membershipPlans: List<MembershipPlan> = emptyList(),
    val appointments: List<Appointment> = emptyList(),
    val channels: Set<String> = setOf("email"),
    val notificationsEnabled: Boolean = true,
    val avatarPath: String = "",
    val logoPath: String = "",
    val phone: String = "",
    val contactEmail: String = "",
    val userEmail: String = "",
    val theme: String = "light",
    val font: String = "sans",
    val tagline: String = "",
    val userPhone: String = "",
    val dateOfBirth: LocalDate? = null,
    val userBranchId: Long? = null,
    /**
     * Signed-in user's profile timezone. `null` when the user hasn't set one
     * (the default).
     */
    val profileTimezone: String? = null
)
