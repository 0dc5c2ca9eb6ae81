/*
 * Stand-in for GitHub's REST API: a loopback server over an in-memory Git object store, serving the
 * endpoints the app calls (GitHubApiService). Blobs, trees and commits are hashed as Git hashes
 * them, so blob SHAs are Git's real blob SHA-1s. Tokens are Bearer tokens added with [addUser]; a
 * repository is visible to its owner only and is created empty or with a first commit. Contents,
 * git data, branch refs and commit history behave as the app relies on: replacing a file needs its
 * current sha (409 on mismatch, 422 when missing), a ref moves only by fast-forward unless forced,
 * an empty repository answers 404 "This repository is empty." on contents and 409 on git data.
 * Redirects are never used; raw bytes are sent when an Accept header asks for raw, JSON otherwise.
 */
package com.example.stubs

import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.time.Instant
import java.util.Base64
import java.util.Collections
import java.util.SortedMap
import java.util.TreeMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

class GitHubStandIn : LoopbackServer() {
    private class User(val login: String, val id: Long, val name: String?)

    private val users = ConcurrentHashMap<String, User>()
    private val repos = ConcurrentHashMap<String, StandInRepo>()
    private val ids = AtomicLong(1000)

    /** Each request as "METHOD /raw/path", in arrival order, so a test can tell which API was used. */
    val requests: MutableList<String> = Collections.synchronizedList(ArrayList())

    /** Makes [token] a valid personal access token of [login]. */
    fun addUser(login: String, token: String, name: String? = null) {
        users[token] = User(login, ids.incrementAndGet(), name)
    }

    /** Revokes [token]: from then on it answers 401 "Bad credentials". */
    fun revoke(token: String) {
        users.remove(token)
    }

    /**
     * Creates [owner]/[name] on branch main: empty, or with a first commit holding README.md. Without
     * [push] the owner's token may read but not write.
     */
    fun createRepo(owner: String, name: String, empty: Boolean = true, push: Boolean = true): StandInRepo {
        val repo = StandInRepo(owner, name, ids.incrementAndGet(), push)
        if (!empty) repo.commit("Initial commit", mapOf("README.md" to "# $name\n".toByteArray()))
        repos[key(owner, name)] = repo
        return repo
    }

    fun repo(owner: String, name: String): StandInRepo = repos.getValue(key(owner, name))

    private fun key(owner: String, name: String) = "$owner/$name".lowercase()

    override fun handle(call: Call): Reply {
        requests += "${call.method} ${call.exchange.requestURI.rawPath}"
        // The rate-limit headers are fixed here: Remaining stays at 4999 on every call, and Reset
        // is always one hour after the current request. GitHub instead lowers Remaining with each
        // request and reports the end of the current window.
        call.exchange.responseHeaders.apply {
            set("X-RateLimit-Limit", "5000")
            set("X-RateLimit-Remaining", "4999")
            set("X-RateLimit-Reset", "${System.currentTimeMillis() / 1000 + 3600}")
        }
        val body = if (call.method == "GET") emptyMap<String, Any?>() else call.json() as? Map<*, *> ?: emptyMap<String, Any?>()
        val token = call.header("Authorization")?.substringAfter(' ')?.trim()
        // Every endpoint here needs a known token. GitHub also answers some requests without
        // authentication, such as reads of public repositories.
        val user = users[token] ?: return error(401, if (token == null) "Requires authentication" else "Bad credentials")
        val s = call.segments
        if (s == listOf("user") && call.method == "GET") {
            // The /user reply carries only login, id, name and type, far fewer fields than GitHub
            // returns for the authenticated user.
            return Reply(200, mapOf("login" to user.login, "id" to user.id, "name" to user.name, "type" to "User"))
        }
        if (s.size < 3 || s[0] != "repos") return notFound()
        // Only the owner's token can see a repository. A collaborator, or anyone reading a public
        // repository, gets 404 here, where GitHub would serve them.
        val repo = repos[key(s[1], s[2])]?.takeIf { it.owner.equals(user.login, ignoreCase = true) } ?: return notFound()
        if (call.method != "GET" && !repo.canPush) return error(403, "Resource not accessible by personal access token")
        val author = (user.name ?: user.login) to "${user.login}@users.noreply.github.com"
        synchronized(repo) { return route(repo, call, s.drop(3), body, author) }
    }

    private fun route(repo: StandInRepo, call: Call, rest: List<String>, body: Map<*, *>, author: Pair<String, String>): Reply {
        val method = call.method
        return when (rest.firstOrNull()) {
            null -> if (method == "GET") Reply(200, repoJson(repo)) else notFound()
            "contents" -> contents(repo, call, rest.drop(1).filter { it.isNotEmpty() }.joinToString("/"), body, author)
            "commits" -> when {
                method != "GET" -> notFound()
                repo.isEmpty -> error(409, "Git Repository is empty.")
                rest.size == 1 -> history(repo, call)
                else -> repo.commitOf(rest.drop(1).joinToString("/"))
                    ?.let { Reply(200, restCommitJson(it) + ("files" to repo.changes(it))) }
                    ?: error(422, "No commit found for SHA: ${rest[1]}")
            }
            "git" -> if (repo.isEmpty) error(409, "Git Repository is empty.") else git(repo, call, rest.drop(1), body, author)
            else -> notFound()
        }
    }

    private fun contents(repo: StandInRepo, call: Call, path: String, body: Map<*, *>, author: Pair<String, String>): Reply {
        when (call.method) {
            "GET" -> {
                if (repo.isEmpty) return error(404, "This repository is empty.")
                val ref = call.query["ref"] ?: repo.defaultBranch
                val commit = repo.commitOf(ref) ?: return error(404, "No commit found for the ref $ref")
                val entry = repo.lookup(commit.tree, path) ?: return notFound()
                return when {
                    entry.isTree -> Reply(200, repo.trees.getValue(entry.sha).map { contentItem(repo, join(path, it.name), it) })
                    call.header("Accept").orEmpty().contains("raw") -> Reply(200, bytes = repo.blobs.getValue(entry.sha))
                    else -> {
                        val bytes = repo.blobs.getValue(entry.sha)
                        val content = if (bytes.size <= 1 shl 20) "base64" to Base64.getMimeEncoder().encodeToString(bytes) else "none" to ""
                        Reply(200, contentItem(repo, path, entry) + mapOf("encoding" to content.first, "content" to content.second))
                    }
                }
            }
            "PUT" -> {
                val message = body["message"] as? String ?: return missing("message")
                val content = body["content"] as? String ?: return missing("content")
                val branch = body["branch"] as? String ?: repo.defaultBranch
                if (path.isEmpty()) return error(422, "Invalid request.\n\nA path is required.")
                val head = repo.refs[branch]?.let { repo.commits.getValue(it) }
                if (head == null && !repo.isEmpty) return error(404, "Branch $branch not found")
                val existing = head?.let { repo.lookup(it.tree, path) }
                if (existing != null && existing.isTree) return error(422, "Invalid request.\n\n$path is a directory.")
                val sha = body["sha"] as? String
                if (existing != null && sha == null) return missing("sha")
                if (existing != null && sha != existing.sha) return error(409, "$path does not match $sha")
                val entry = StandInRepo.Entry(path.substringAfterLast('/'), StandInRepo.FILE_MODE, repo.putBlob(Base64.getMimeDecoder().decode(content)))
                val commit = repo.commitFiles(branch, message, author) { repo.place(it, path, entry) }
                return Reply(if (existing == null) 201 else 200, mapOf("content" to contentItem(repo, path, entry), "commit" to gitCommitJson(commit)))
            }
            "DELETE" -> {
                val message = body["message"] as? String ?: return missing("message")
                val sha = body["sha"] as? String ?: return missing("sha")
                val branch = body["branch"] as? String ?: repo.defaultBranch
                val head = repo.refs[branch]?.let { repo.commits.getValue(it) } ?: return notFound()
                val existing = repo.lookup(head.tree, path)?.takeIf { !it.isTree } ?: return notFound()
                if (sha != existing.sha) return error(409, "$path does not match $sha")
                val commit = repo.commitFiles(branch, message, author) { repo.place(it, path, null) }
                return Reply(200, mapOf("content" to null, "commit" to gitCommitJson(commit)))
            }
        }
        return notFound()
    }

    private fun git(repo: StandInRepo, call: Call, rest: List<String>, body: Map<*, *>, author: Pair<String, String>): Reply {
        val kind = rest.firstOrNull()
        val id = rest.drop(1).joinToString("/")
        val create = call.method == "POST" && rest.size == 1
        return when {
            kind == "blobs" && create -> {
                val content = body["content"] as? String ?: return missing("content")
                val bytes = if (body["encoding"] == "base64") Base64.getMimeDecoder().decode(content) else content.toByteArray()
                val sha = repo.putBlob(bytes)
                Reply(201, mapOf("sha" to sha, "url" to "${url}repos/${repo.owner}/${repo.name}/git/blobs/$sha"))
            }
            kind == "blobs" && call.method == "GET" -> {
                val bytes = repo.blobs[id] ?: return notFound()
                if (call.header("Accept").orEmpty().contains("raw")) {
                    Reply(200, bytes = bytes)
                } else {
                    Reply(200, mapOf("sha" to id, "size" to bytes.size, "encoding" to "base64", "content" to Base64.getMimeEncoder().encodeToString(bytes)))
                }
            }
            kind == "trees" && call.method == "GET" -> {
                val tree = repo.treeOf(id) ?: return notFound()
                // truncated is always false, and the whole tree is always listed. GitHub sets
                // truncated when a recursive tree is too large to return in full.
                Reply(200, mapOf("sha" to tree, "tree" to repo.listTree(tree, "recursive" in call.query), "truncated" to false))
            }
            kind == "trees" && create -> createTree(repo, body)
            kind == "commits" && call.method == "GET" -> repo.commits[id]?.let { Reply(200, gitCommitJson(it)) } ?: notFound()
            kind == "commits" && create -> {
                val message = body["message"] as? String ?: return missing("message")
                val tree = body["tree"] as? String ?: return missing("tree")
                val parents = (body["parents"] as? List<*>).orEmpty().map { it as? String ?: return missing("parents") }
                if (tree !in repo.trees) return error(422, "Tree SHA does not exist")
                if (parents.any { it !in repo.commits }) return error(422, "Parent SHA does not exist or is not a commit object")
                Reply(201, gitCommitJson(repo.putCommit(tree, parents, message, author)))
            }
            (kind == "ref" || kind == "refs") && rest.getOrNull(1) == "heads" -> {
                val branch = rest.drop(2).joinToString("/")
                val head = repo.refs[branch]
                when (call.method) {
                    "GET" -> head?.let { Reply(200, refJson(branch, it)) } ?: notFound()
                    "PATCH" -> {
                        val sha = body["sha"] as? String ?: return missing("sha")
                        if (head == null) return error(422, "Reference does not exist")
                        if (sha !in repo.commits) return error(422, "Object does not exist")
                        if (body["force"] != true && repo.reachable(sha).none { it.sha == head }) {
                            return error(422, "Update is not a fast forward")
                        }
                        repo.refs[branch] = sha
                        Reply(200, refJson(branch, sha))
                    }
                    else -> notFound()
                }
            }
            else -> notFound()
        }
    }

    /** POST git/trees: [base_tree] plus entries; an entry with "sha": null removes its path. */
    private fun createTree(repo: StandInRepo, body: Map<*, *>): Reply {
        val base = body["base_tree"] as? String
        val files = TreeMap<String, StandInRepo.Entry>()
        if (base != null) files.putAll(repo.flat(repo.treeOf(base) ?: return error(422, "base_tree $base is not a valid tree")))
        for (item in body["tree"] as? List<*> ?: return missing("tree")) {
            val entry = item as? Map<*, *> ?: return missing("tree")
            val path = (entry["path"] as? String)?.trim('/')?.takeIf { it.isNotEmpty() } ?: return missing("path")
            val isTree = entry["type"] == "tree"
            val sha = (entry["content"] as? String)?.let { repo.putBlob(it.toByteArray()) } ?: entry["sha"] as? String
            if (sha == null && !entry.containsKey("sha")) return missing("sha")
            if (sha != null && sha !in (if (isTree) repo.trees else repo.blobs)) return error(422, "tree.sha $sha is not a valid ${entry["type"]}")
            val mode = if (isTree) StandInRepo.TREE_MODE else entry["mode"] as? String ?: StandInRepo.FILE_MODE
            repo.place(files, path, sha?.let { StandInRepo.Entry(path.substringAfterLast('/'), mode, it) })
        }
        val tree = repo.writeTree(files)
        return Reply(201, mapOf("sha" to tree, "tree" to repo.listTree(tree, false), "truncated" to false))
    }

    /** GET commits?sha=&path=&per_page=: newest first, only commits that changed [path] when given. */
    private fun history(repo: StandInRepo, call: Call): Reply {
        val ref = call.query["sha"] ?: repo.defaultBranch
        val head = repo.commitOf(ref) ?: return error(404, "No commit found for SHA: $ref")
        val path = call.query["path"]?.trim('/').orEmpty()
        // Only the first page is served: the page parameter is ignored and no Link header is sent.
        // GitHub pages through longer histories.
        val perPage = (call.query["per_page"]?.toIntOrNull() ?: 30).coerceIn(1, 100)
        val commits = repo.reachable(head.sha).filter { path.isEmpty() || repo.touches(it, path) }
        return Reply(200, commits.take(perPage).map(::restCommitJson))
    }

    /**
     * Every repository reports private as true, and admin, maintain, push and triage all equal the
     * push flag. GitHub reports the repository's actual visibility and each permission separately.
     */
    private fun repoJson(repo: StandInRepo) = mapOf(
        "id" to repo.id,
        "name" to repo.name,
        "full_name" to "${repo.owner}/${repo.name}",
        "owner" to mapOf("login" to repo.owner),
        "private" to true,
        "html_url" to "https://github.com/${repo.owner}/${repo.name}",
        "default_branch" to repo.defaultBranch,
        "size" to repo.sizeKb(),
        "permissions" to mapOf("admin" to repo.canPush, "maintain" to repo.canPush, "push" to repo.canPush, "triage" to repo.canPush, "pull" to true)
    )

    private fun contentItem(repo: StandInRepo, path: String, entry: StandInRepo.Entry) = mapOf(
        "name" to entry.name,
        "path" to path,
        "sha" to entry.sha,
        "size" to if (entry.isTree) 0 else repo.blobs.getValue(entry.sha).size,
        "type" to if (entry.isTree) "dir" else "file"
    )

    private fun person(commit: StandInRepo.Commit) =
        mapOf("name" to commit.author, "email" to commit.email, "date" to Instant.ofEpochSecond(commit.time).toString())

    private fun gitCommitJson(commit: StandInRepo.Commit) = mapOf(
        "sha" to commit.sha,
        "tree" to mapOf("sha" to commit.tree),
        "message" to commit.message,
        "author" to person(commit),
        "committer" to person(commit),
        "parents" to commit.parents.map { mapOf("sha" to it) }
    )

    private fun restCommitJson(commit: StandInRepo.Commit) = mapOf(
        "sha" to commit.sha,
        "commit" to mapOf(
            "message" to commit.message,
            "author" to person(commit),
            "committer" to person(commit),
            "tree" to mapOf("sha" to commit.tree)
        ),
        "parents" to commit.parents.map { mapOf("sha" to it) }
    )

    private fun refJson(branch: String, sha: String) =
        mapOf("ref" to "refs/heads/$branch", "object" to mapOf("sha" to sha, "type" to "commit"))

    private fun join(dir: String, name: String) = if (dir.isEmpty()) name else "$dir/$name"

    private fun error(code: Int, message: String) = Reply(code, mapOf("message" to message))

    private fun notFound() = error(404, "Not Found")

    private fun missing(field: String) = error(422, "Invalid request.\n\n\"$field\" wasn't supplied.")
}

/**
 * One repository of the GitHub stand-in: Git objects by SHA-1 and branch heads. Tests read its state
 * back with [file], [paths] and [commitMessages], and change it as another client would with
 * [commit]. All access holds the repository's lock.
 */
class StandInRepo internal constructor(val owner: String, val name: String, val id: Long, val canPush: Boolean) {
    val defaultBranch = "main"

    class Entry(val name: String, val mode: String, val sha: String) {
        val isTree: Boolean get() = mode == TREE_MODE
    }

    class Commit(
        val sha: String,
        val tree: String,
        val parents: List<String>,
        val message: String,
        val author: String,
        val email: String,
        val time: Long,
        val order: Long
    )

    internal val refs = HashMap<String, String>()
    internal val blobs = HashMap<String, ByteArray>()
    internal val trees = HashMap<String, List<Entry>>()
    internal val commits = HashMap<String, Commit>()
    private val flatTrees = HashMap<String, SortedMap<String, Entry>>()
    private var nextOrder = 0L

    val isEmpty: Boolean @Synchronized get() = refs.isEmpty()

    /** The file at [path] on [branch], or null. */
    @Synchronized
    fun file(path: String, branch: String = defaultBranch): ByteArray? =
        commitOf(branch)?.let { lookup(it.tree, path.trim('/')) }?.takeIf { !it.isTree }?.let { blobs[it.sha] }

    /** Every file path on [branch], sorted. */
    @Synchronized
    fun paths(branch: String = defaultBranch): List<String> = commitOf(branch)?.let { flat(it.tree).keys.toList() }.orEmpty()

    /** Messages of the commits reachable from [branch], newest first. */
    @Synchronized
    fun commitMessages(branch: String = defaultBranch): List<String> = refs[branch]?.let { reachable(it).map { c -> c.message } }.orEmpty()

    /** Commits [changes] (path to bytes, null deletes) on [branch] as the owner; returns the commit SHA. */
    @Synchronized
    fun commit(message: String, changes: Map<String, ByteArray?>, branch: String = defaultBranch): String =
        commitFiles(branch, message, owner to "$owner@users.noreply.github.com") { files ->
            changes.forEach { (path, bytes) -> place(files, path.trim('/'), bytes?.let { Entry(path.substringAfterLast('/'), FILE_MODE, putBlob(it)) }) }
        }.sha

    internal fun sizeKb(): Long = blobs.values.sumOf { it.size.toLong() } / 1024

    internal fun commitOf(ref: String): Commit? = commits[refs[ref] ?: ref]

    internal fun treeOf(treeish: String): String? = treeish.takeIf { it in trees } ?: commitOf(treeish)?.tree

    internal fun putBlob(bytes: ByteArray): String = hash("blob", bytes).also { blobs.putIfAbsent(it, bytes) }

    internal fun putTree(entries: Collection<Entry>): String {
        val sorted = entries.sortedBy { if (it.isTree) it.name + "/" else it.name }
        val body = ByteArrayOutputStream()
        for (entry in sorted) {
            body.write("${entry.mode.trimStart('0')} ${entry.name}\u0000".toByteArray())
            body.write(entry.sha.chunked(2).map { it.toInt(16).toByte() }.toByteArray())
        }
        return hash("tree", body.toByteArray()).also { trees.putIfAbsent(it, sorted) }
    }

    internal fun putCommit(tree: String, parents: List<String>, message: String, author: Pair<String, String>): Commit {
        val time = System.currentTimeMillis() / 1000
        val who = "${author.first} <${author.second}> $time +0000"
        val text = "tree $tree\n" + parents.joinToString("") { "parent $it\n" } + "author $who\ncommitter $who\n\n$message"
        val sha = hash("commit", text.toByteArray())
        return commits.getOrPut(sha) { Commit(sha, tree, parents, message, author.first, author.second, time, nextOrder++) }
    }

    /** Every file under [tree] by its path; trees never change, so each is flattened once. */
    internal fun flat(tree: String): SortedMap<String, Entry> = flatTrees.getOrPut(tree) {
        val files = TreeMap<String, Entry>()
        for (entry in trees.getValue(tree)) {
            if (entry.isTree) flat(entry.sha).forEach { (path, file) -> files["${entry.name}/$path"] = file } else files[entry.name] = entry
        }
        files
    }

    /** Builds the nested trees for [files] (path to file entry) and returns the root tree's SHA. */
    internal fun writeTree(files: SortedMap<String, Entry>): String {
        val entries = ArrayList<Entry>()
        val dirs = LinkedHashMap<String, TreeMap<String, Entry>>()
        for ((path, entry) in files) {
            val slash = path.indexOf('/')
            if (slash < 0) entries += entry else dirs.getOrPut(path.substring(0, slash)) { TreeMap() }[path.substring(slash + 1)] = entry
        }
        dirs.forEach { (name, sub) -> entries += Entry(name, TREE_MODE, writeTree(sub)) }
        return putTree(entries)
    }

    /** Puts [entry] (a file, or a tree grafted whole) at [path] in [files], or removes what is there when null. */
    internal fun place(files: SortedMap<String, Entry>, path: String, entry: Entry?) {
        files.subMap("$path/", "${path}0").clear()
        var slash = path.indexOf('/')
        while (slash >= 0) {
            files.remove(path.substring(0, slash))
            slash = path.indexOf('/', slash + 1)
        }
        files.remove(path)
        if (entry != null && entry.isTree) flat(entry.sha).forEach { (sub, file) -> files["$path/$sub"] = file }
        if (entry != null && !entry.isTree) files[path] = Entry(path.substringAfterLast('/'), entry.mode, entry.sha)
    }

    internal fun commitFiles(branch: String, message: String, author: Pair<String, String>, change: (SortedMap<String, Entry>) -> Unit): Commit {
        val head = refs[branch]?.let { commits.getValue(it) }
        val files = TreeMap(head?.let { flat(it.tree) } ?: emptyMap())
        change(files)
        return putCommit(writeTree(files), listOfNotNull(head?.sha), message, author).also { refs[branch] = it.sha }
    }

    /** The entry at [path] under [tree] ("" is the tree itself), or null. */
    internal fun lookup(tree: String, path: String): Entry? {
        var entry = Entry("", TREE_MODE, tree)
        for (part in path.split('/').filter { it.isNotEmpty() }) {
            if (!entry.isTree) return null
            entry = trees.getValue(entry.sha).find { it.name == part } ?: return null
        }
        return entry
    }

    internal fun listTree(tree: String, recursive: Boolean, prefix: String = ""): List<Map<String, Any?>> =
        trees.getValue(tree).flatMap { entry ->
            val path = prefix + entry.name
            val node = mutableMapOf<String, Any?>("path" to path, "mode" to entry.mode, "type" to "tree", "sha" to entry.sha)
            if (!entry.isTree) node += mapOf("type" to "blob", "size" to blobs.getValue(entry.sha).size)
            listOf(node) + if (entry.isTree && recursive) listTree(entry.sha, true, "$path/") else emptyList()
        }

    /** Commits reachable from [sha], newest first. */
    internal fun reachable(sha: String): List<Commit> {
        val seen = LinkedHashSet<String>()
        val pending = ArrayDeque(listOf(sha))
        while (pending.isNotEmpty()) {
            val next = pending.removeLast()
            if (seen.add(next)) commits[next]?.let { pending.addAll(it.parents) }
        }
        return seen.mapNotNull { commits[it] }.sortedByDescending { it.order }
    }

    /** Whether [commit] changed what stands at [path] compared with its first parent. */
    internal fun touches(commit: Commit, path: String): Boolean =
        lookup(commit.tree, path)?.sha != commit.parents.firstOrNull()?.let { lookup(commits.getValue(it).tree, path)?.sha }

    /** files[] of a commit: each path added, removed or modified against its first parent. */
    internal fun changes(commit: Commit): List<Map<String, String?>> {
        val after = flat(commit.tree)
        val before = commit.parents.firstOrNull()?.let { flat(commits.getValue(it).tree) } ?: emptyMap()
        return (before.keys + after.keys).toSortedSet().mapNotNull { path ->
            val old = before[path]
            val new = after[path]
            val status = when {
                old == null -> "added"
                new == null -> "removed"
                old.sha != new.sha || old.mode != new.mode -> "modified"
                else -> return@mapNotNull null
            }
            // Each file entry holds only sha, filename and status. GitHub also gives additions,
            // deletions, changes and a patch, and can report a renamed status; a rename shows here
            // as one removal and one addition.
            mapOf("sha" to (new?.sha ?: old?.sha), "filename" to path, "status" to status)
        }
    }

    private fun hash(type: String, body: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-1")
        digest.update("$type ${body.size}\u0000".toByteArray())
        digest.update(body)
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    companion object {
        const val FILE_MODE = "100644"
        const val TREE_MODE = "040000"
    }
}
