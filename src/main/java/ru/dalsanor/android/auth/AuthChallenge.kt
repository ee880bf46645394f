package ru.dalsanor.android.auth

/** CAPTCHA challenge for registration or password recovery. */
data class AuthChallenge(
    val challengeId: String,
    val question: String,
    val expiresInSeconds: Int,
    val allowedDomains: List<String>
)
