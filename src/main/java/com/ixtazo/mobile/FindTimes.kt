/*
 * Fetches availability for a query and passes it to timeRequests, tagged with the current server
 * and user account.
 */
package com.ixtazo.mobile

import java.time.LocalDate

internal suspend fun PortalViewModel.loadTimes(
    client: Api,
    query: AppointmentTimeQuery,
    alternativeFrom: LocalDate?,
    request: AppointmentTimeRequest,
) {
    val availability = client.availability(query, alternativeFrom)
    val account = PreferenceAccount(server, portal.userId)
    // Within this file, this callback is the only place confirmedTimes is set.
    timeRequests.commit(request, account, availability) { times ->
        confirmedTimes = times
    }
}
