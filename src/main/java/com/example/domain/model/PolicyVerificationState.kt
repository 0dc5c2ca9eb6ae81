/*
 * Three policy verification states: still verifying, verified, or unavailable.
 */
package com.example.domain.model

enum class PolicyVerificationState {
    VERIFYING,
    VERIFIED,
    UNAVAILABLE
}
