/*
 * Animates the calendar to the month after the first visible one; for example, March goes to
 * April.
 */
package com.ixtazo.mobile

import com.kizitonwose.calendar.compose.CalendarState

suspend fun scrollToNextMonth(state: CalendarState) = state.animateScrollToMonth(state.firstVisibleMonth.yearMonth.plusMonths(1))
