/*
 * Pairs a session request with a sequence number under value equality.
 */
package com.ixtazo.mobile

data class ConfigurationRequest(val session: SessionRequest, val sequence: Long)
