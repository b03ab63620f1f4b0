/*
 * Enumerates four readiness states, each carrying no data.
 */
package com.ixtazo.mobile

enum class ChannelReadiness { Ready, Unavailable, DeviceRequired, Unknown }
