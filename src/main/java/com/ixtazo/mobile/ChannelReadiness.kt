package com.ixtazo.mobile

/**
 * Four readiness states; Unknown is kept apart from Unavailable.
 */
internal enum class ChannelReadiness { Ready, Unavailable, DeviceRequired, Unknown }
