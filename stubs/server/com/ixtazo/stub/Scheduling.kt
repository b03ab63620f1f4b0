// Stand-in for the portal's scheduling engine: free start times computed from the stub's state
// (opening hours in the branch's time zone, durations, staff and their services, resource
// capacity, existing appointments and the services' age limits).
package com.ixtazo.stub

import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import org.json.JSONArray
import org.json.JSONObject

/** One person to seat: staffId 0 means any member of staff who offers the service. */
class Need(val service: Service, val staffId: Long, val dob: LocalDate?, val resourceIds: Set<Long>, val appointmentId: Long? = null) {
    val resources: Map<Long, Int> get() = service.resources + (resourceIds - service.resources.keys).associateWith { 1 }
}

/** A free start and the member of staff each need gets there. */
class Opening(val time: LocalTime, val staffIds: List<Long>)

fun yearsOn(dob: LocalDate, date: LocalDate): Int = java.time.Period.between(dob, date).years

fun Need.ageAllowed(date: LocalDate): Boolean {
    val age = dob?.let { yearsOn(it, date) } ?: return true
    return (service.minAge == null || age >= service.minAge) && (service.maxAge == null || age <= service.maxAge)
}

/** Starts every 15 minutes inside the opening hours where every need fits at once; skip lists appointments that don't count as taken. */
fun StubState.openings(branch: Branch, date: LocalDate, needs: List<Need>, skip: Set<Long> = emptySet()): List<Opening> {
    if (needs.any { !it.ageAllowed(date) }) return emptyList()
    val longest = needs.maxOf { it.service.durationMinutes }
    val now = Instant.now()
    return branch.hours[date.dayOfWeek].orEmpty().flatMap { (open, close) ->
        (open.toSecondOfDay() / 60..close.toSecondOfDay() / 60 - longest step 15).map { LocalTime.ofSecondOfDay(it * 60L) }
    }.mapNotNull { time ->
        val start = date.atTime(time).atZone(branch.zone).toInstant()
        if (start <= now) null else seat(branch, start, needs, skip)?.let { Opening(time, it) }
    }
}

/** Tries each member of staff who could take need [index] in turn, so a group is seated whenever some assignment fits. */
private fun StubState.seat(branch: Branch, start: Instant, needs: List<Need>, skip: Set<Long>, index: Int = 0, chosen: List<Long> = emptyList(), used: Map<Long, Int> = emptyMap()): List<Long>? {
    val need = needs.getOrNull(index) ?: return chosen
    if (need.service.branchId != branch.id) return null
    val end = start.plusSeconds(need.service.durationMinutes * 60L)
    val busy = appointments.filter { it.status != "cancelled" && it.id !in skip && it.startsAt < end && start < it.endsAt }
    val using = used.toMutableMap()
    for ((id, quantity) in need.resources) {
        val resource = resources.find { it.id == id && it.branchId == branch.id } ?: return null
        using[id] = (using[id] ?: 0) + quantity
        if (busy.sumOf { it.resources[id] ?: 0 } + using.getValue(id) > resource.capacity) return null
    }
    return staff.filter {
        it.branchId == branch.id && need.service.id in it.serviceIds && (need.staffId <= 0 || it.userId == need.staffId) &&
            it.userId !in chosen && busy.none { a -> a.staffId == it.userId }
    }.firstNotNullOfOrNull { seat(branch, start, needs, skip, index + 1, chosen + it.userId, using) }
}

/** The availability answer: slots on the date, age guidance, and the first free time on each of up to 3 later days within 14. */
fun StubState.availability(branch: Branch, date: LocalDate, needs: List<Need>, skip: Set<Long>, from: LocalDate?, group: Boolean): JSONObject {
    val guidance = needs.mapIndexedNotNull { index, need ->
        val dob = need.dob ?: return@mapIndexedNotNull null
        if (need.service.minAge == null && need.service.maxAge == null) return@mapIndexedNotNull null
        JSONObject().put("date", date.toString()).put("age", yearsOn(dob, date)).put("service_id", need.service.id)
            .put("restriction", if (need.ageAllowed(date)) "none" else "service_age")
            .apply {
                if (need.staffId > 0) put("staff_id", need.staffId)
                if (group) put("participant_index", index)
                need.appointmentId?.let { put("appointment_id", it) }
            }
    }
    val alternatives = JSONArray()
    val first = maxOf(from ?: date.plusDays(1), date.plusDays(1))
    var through = first
    for (day in 0L until 14L) {
        if (alternatives.length() == 3) break
        through = first.plusDays(day)
        openings(branch, through, needs, skip).firstOrNull()?.let {
            alternatives.put(JSONObject().put("date", through.toString()).put("time", it.time.toString()).apply { if (!group) put("staff_id", it.staffIds[0]) })
        }
    }
    return JSONObject()
        .put("slots", JSONArray(openings(branch, date, needs, skip).map { it.time.toString() }))
        .put("age_guidance", JSONArray(guidance))
        .put("alternatives", alternatives)
        .put("alternative_search", JSONObject().put("through_date", through.toString()).put("next_from", through.plusDays(1).toString()))
}
