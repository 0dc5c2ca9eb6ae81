package com.example.domain.model

object RepoUrlParser {
    const val FIXED_CLOUD_REPO_NAME = "TMHMOD-cloud"

    private val validSegmentRegex = Regex("^[A-Za-z0-9._-]{1,100}$")
    
    // GitHub username: 1-39 chars, alphanumeric and hyphens only, and cannot begin or end with a hyphen,
    // and cannot have multiple consecutive hyphens.
    private val githubUsernameRegex = Regex("^[A-Za-z0-9](?:[A-Za-z0-9]|-(?=[A-Za-z0-9])){0,38}$")
    
    /**
     * Accepts an optional www prefix, a trailing .git and one trailing slash; the lazy repo group
     * leaves a single .git suffix outside the capture.
     */
    private val githubHttpsRegex = Regex(
        "^https://(?:www\\.)?github\\.com/([A-Za-z0-9._-]+)/([A-Za-z0-9._-]+?)(?:\\.git)?/?$"
    )
    
    /**
     * Cannot match a full URL because a colon is not in its character class.
     */
    private val shorthandRegex = Regex(
        "^([A-Za-z0-9._-]+)/([A-Za-z0-9._-]+?)(?:\\.git)?/?$"
    )

    fun parseFromUsername(rawUsername: String): VaultResult<ParsedRepository> {
        val username = rawUsername.trim().removePrefix("@")
        if (username.isEmpty()) {
            return VaultResult.Error(VaultError.InvalidInput("Please enter your GitHub username."))
        }
        // URL-like input is caught before the regex so the message says to enter only a username.
        if (username.contains("http", ignoreCase = true) || username.contains("/") || username.contains("\\")) {
            return VaultResult.Error(VaultError.InvalidInput("Enter only your GitHub username (not a repository URL)."))
        }
        if (!githubUsernameRegex.matches(username)) {
            return VaultResult.Error(VaultError.InvalidInput("Invalid GitHub username format. Use letters, numbers, and single hyphens."))
        }
        return VaultResult.Success(
            ParsedRepository(
                owner = username,
                repo = FIXED_CLOUD_REPO_NAME,
                normalizedHttpsUrl = "https://github.com/${username}/$FIXED_CLOUD_REPO_NAME"
            )
        )
    }

    fun parse(rawInput: String): VaultResult<ParsedRepository> {
        val trimmed = rawInput.trim()
        if (trimmed.isEmpty()) {
            return VaultResult.Error(VaultError.InvalidInput("Please enter your private repository URL."))
        }
        if (trimmed.startsWith("http://", ignoreCase = true)) {
            return VaultResult.Error(VaultError.InvalidInput("Insecure HTTP URLs are blocked. Use https://github.com/owner/repo."))
        }
        // Rejects any double dot anywhere, including inside a repo name, before matching.
        if (trimmed.contains("..") || trimmed.contains("\\")) {
            return VaultResult.Error(VaultError.InvalidInput("Invalid characters in repository URL."))
        }

        // The HTTPS form is tried first; shorthand owner/repo is the fallback.
        val match = githubHttpsRegex.matchEntire(trimmed)
            ?: shorthandRegex.matchEntire(trimmed)

        if (match == null) {
            return VaultResult.Error(VaultError.InvalidInput("Enter a valid repository URL (e.g. https://github.com/owner/repo) or owner/repo."))
        }

        val owner = match.groupValues[1]
        // The regex strips only one .git, so "repo.git.git" is captured as "repo.git" and becomes
        // "repo" here.
        val repo = match.groupValues[2].removeSuffix(".git")

        // Limits each segment to 1–100 characters from the allowed set.
        if (!validSegmentRegex.matches(owner) || !validSegmentRegex.matches(repo)) {
            return VaultResult.Error(VaultError.InvalidInput("Invalid repository owner or name format."))
        }
        // The segment regex allows a lone dot, so it is excluded separately.
        if (owner == "." || repo == ".") {
            return VaultResult.Error(VaultError.InvalidInput("Invalid repository owner or name format."))
        }

        return VaultResult.Success(
            ParsedRepository(
                owner = owner,
                repo = repo,
                normalizedHttpsUrl = "https://github.com/$owner/$repo"
            )
        )
    }

    /**
     * Checks only the token's shape, not whether the service accepts it, and returns the trimmed
     * token.
     */
    fun validateTokenFormat(rawToken: String): VaultResult<String> {
        val token = rawToken.trim()
        if (token.isEmpty()) {
            return VaultResult.Error(VaultError.InvalidInput("Please enter your Existing Secret Token."))
        }
        if (token.any { it.isWhitespace() || it.isISOControl() }) {
            return VaultResult.Error(VaultError.InvalidInput("Token must not contain spaces or control characters."))
        }
        // Rejects tokens under 16 characters after trimming.
        if (token.length < 16) {
            return VaultResult.Error(VaultError.InvalidInput("Token looks too short to be valid."))
        }
        return VaultResult.Success(token)
    }
}
