/*
 * Decodes an untyped map, such as parsed JSON, into a ConfirmationReceipt for one expected
 * appointment, throwing IllegalArgumentException on any missing key, wrong type or inconsistency.
 * Each channel entry is checked against its per-state counts, and the status it reports must equal
 * the status derived from those counts. The private helpers accept only Int or Long numbers and
 * 64-character hex proofs.
 */
package com.ixtazo.mobile

fun decodeConfirmationReceipt(
    raw: Map<*, *>,
    expectedId: Long,
): ConfirmationReceipt {
    require(raw.keys.containsAll(listOf(
        "appointment_id", "confirmation_id", "retry_token",
        "channels", "refresh_after_seconds",
    )))
    require(decodeInteger(raw["appointment_id"]) == expectedId && expectedId > 0)
    val proof = decodeProof(raw, "confirmation_id")
    val retryToken = decodeProof(raw, "retry_token")
    // The confirmation id and the retry token must be both present or both absent.
    require((proof == null) == (retryToken == null))
    val states = listOf(
        "pending", "sending", "accepted", "delivered", "failed", "unknown", "skipped")
    val rawChannels = raw["channels"] as? List<*>
        ?: throw IllegalArgumentException("Unconfirmed notification receipt")
    val channels = rawChannels.map { value ->
        val status = value as? Map<*, *>
            ?: throw IllegalArgumentException("Unconfirmed notification receipt")
        val channel = status["channel"] as? String
            ?: throw IllegalArgumentException("Unconfirmed notification receipt")
        val state = status["status"] as? String
            ?: throw IllegalArgumentException("Unconfirmed notification receipt")
        require(channel in setOf("email", "sms", "push")
            && state in states + "partial")
        val rawCounts = status["counts"] as? Map<*, *>
            ?: throw IllegalArgumentException("Unconfirmed notification receipt")
        // Counts must hold exactly the seven listed states; partial is only ever a derived status,
        // never a count key.
        require(rawCounts.keys == states.toSet())
        val counts = states.associateWith { decodeCount(rawCounts[it]) }
        val retryable = decodeCount(status["retryable_count"])
        val complete = status["retryable"] as? Boolean
            ?: throw IllegalArgumentException("Unconfirmed notification receipt")
        // The retryable count cannot exceed the failures, and the retryable flag must be true
        // exactly when that count is positive.
        require(retryable <= counts.getValue("failed") && complete == (retryable > 0))
        require(!complete || proof != null)
        val known = counts.filterValues { it > 0 }.keys
        // For example, accepted 2 and delivered 1 gives accepted; adding failed 1 gives partial;
        // failed 3 alone gives failed.
        val expected = when {
            known.isEmpty() -> "unknown"
            known.size == 1 -> known.single()
            known.all { it == "accepted" || it == "delivered" } -> "accepted"
            else -> "partial"
        }
        // Any nonzero count requires a confirmation id.
        require(state == expected && (proof != null || known.isEmpty()))
        ConfirmationChannel(channel, state, complete, counts, retryable)
    }
    require(channels.map(ConfirmationChannel::channel).distinct().size == channels.size)
    // A null value yields no refresh; values from 1 to 300 are accepted and then clamped, so 120
    // becomes 30 and 1 becomes 3.
    val refresh = raw["refresh_after_seconds"]?.let { value ->
        decodeCount(value)
            .also { require(it in 1..300) }
            .coerceIn(3, 30)
    }
    return ConfirmationReceipt(expectedId, proof, retryToken, channels, refresh)
}

private fun decodeInteger(value: Any?): Long =
    (value as? Int)?.toLong() ?: value as? Long
        ?: throw IllegalArgumentException("Unconfirmed notification receipt")

private fun decodeCount(value: Any?): Int {
    val count = decodeInteger(value)
    // Rejects negative values and values that toInt would truncate.
    require(count in 0..Int.MAX_VALUE.toLong())
    return count.toInt()
}

private fun decodeProof(raw: Map<*, *>, key: String): String? {
    val value = raw[key] ?: return null
    require(value is String && value.matches("[a-fA-F0-9]{64}".toRegex()))
    return value
}
