package com.ixtazo.mobile

/**
 * One reminder: value units (minutes, hours or days) before the appointment, sent on channels.
 */
data class ReminderDraft(val value: Int, val unit: String, val channels: Set<String>)
