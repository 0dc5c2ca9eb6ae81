/*
 * Connects from a repository URL: it parses the URL, then passes the result to the shared
 * connection routine, and parse errors are returned unchanged.
 */
package com.example.data.repository

import com.example.domain.model.ConnectionStep
import com.example.domain.model.RepoConfig
import com.example.domain.model.RepoUrlParser
import com.example.domain.model.VaultResult

suspend fun GitHubStorageEngine.connectRepositoryTask(
    onStep: (ConnectionStep) -> Unit,
    rawRepoUrl: String,
    rawToken: String
): VaultResult<RepoConfig> {
    // Reported before parsing, so even rejected input shows this step.
    onStep(ConnectionStep.VALIDATING_INPUT)
    return when (val parsed = RepoUrlParser.parse(rawRepoUrl)) {
        is VaultResult.Success -> connectParsedRepository(parsed.data, rawToken, onStep)
        is VaultResult.Error -> parsed
    }
}
