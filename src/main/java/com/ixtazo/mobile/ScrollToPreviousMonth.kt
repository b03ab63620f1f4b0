/*
 * Animates the calendar to the month before the first visible one; for example, January goes to
 * December of the previous year.
 */
package com.ixtazo.mobile

import com.kizitonwose.calendar.compose.CalendarState

suspend fun scrollToPreviousMonth(state: CalendarState) = state.animateScrollToMonth(state.firstVisibleMonth.yearMonth.minusMonths(1))
