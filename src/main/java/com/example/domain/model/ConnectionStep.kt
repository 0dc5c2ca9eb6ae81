/*
 * Connection stages in declaration order, each paired with the progress message shown for it;
 * ordinals follow this order, so adding a stage in the middle renumbers the ones after it.
 */
package com.example.domain.model

enum class ConnectionStep(val message: String) {
    VALIDATING_INPUT("Validating GitHub username and token…"),
    VERIFYING_TOKEN("Authenticating token over HTTPS…"),
    CHECKING_REPO("Checking example-store repository access…"),
    DETECTING_BRANCH("Identifying default branch…"),
    SYNCING_INDEX("Indexing repository structure & Firebase policy…")
}
