/*
 * Stand-in for the Firebase Realtime Database REST API: one JSON tree served on loopback, where
 * GET, PUT, PATCH and DELETE of /<path>.json read and write the node at <path>. A missing node
 * reads as null, writing null removes a node, and emptied objects disappear as in the real
 * database. The auth query parameter is accepted whatever its value. Tests and runs write the
 * maintenance flag, announcements, a user's limit or account status with [write] and read what the
 * app wrote with [read].
 */
package com.example.stubs

class FirebaseDatabaseStandIn : LoopbackServer() {
    private var root: Any? = null

    /** Sets the node at [path] to the JSON text [json] ("null" removes it). */
    fun write(path: String, json: String) = set(keys(path), json.readJson())

    /** The node at [path] as JSON text, "null" when it is missing. */
    fun read(path: String): String = toJson(get(keys(path)))

    @Synchronized
    private fun get(keys: List<String>): Any? = keys.fold(root) { node, key -> (node as? Map<*, *>)?.get(key) }

    @Synchronized
    private fun set(keys: List<String>, value: Any?) {
        root = put(root, keys, normalize(value))
    }

    @Synchronized
    private fun patch(keys: List<String>, children: Map<*, *>) {
        for ((key, value) in children) set(keys + keys(key.toString()), value)
    }

    override fun handle(call: Call): Reply {
        val path = call.segments.joinToString("/")
        if (!path.endsWith(".json")) return Reply(404, mapOf("error" to "404 Not Found"))
        val keys = keys(path.removeSuffix(".json"))
        return when (call.method) {
            "GET" -> Reply(200, get(keys))
            "PUT" -> call.json().let { set(keys, it); Reply(200, it) }
            "PATCH" -> when (val body = call.json()) {
                is Map<*, *> -> { patch(keys, body); Reply(200, body) }
                else -> Reply(400, mapOf("error" to "Invalid data; couldn't parse JSON object."))
            }
            "DELETE" -> { set(keys, null); Reply(200, null) }
            else -> Reply(405, mapOf("error" to "Method not allowed."))
        }
    }

    private companion object {
        fun keys(path: String) = path.split('/').filter { it.isNotEmpty() }

        /** Lists become objects keyed by index, nulls and empty objects drop out. */
        fun normalize(value: Any?): Any? = when (value) {
            is Map<*, *> -> value.entries.mapNotNull { (k, v) -> normalize(v)?.let { k.toString() to it } }.toMap().ifEmpty { null }
            is List<*> -> normalize(value.withIndex().associate { (i, v) -> "$i" to v })
            else -> value
        }

        /** Copies the objects along [keys], so readers never see a half-written tree. */
        fun put(node: Any?, keys: List<String>, value: Any?): Any? {
            if (keys.isEmpty()) return value
            val map = LinkedHashMap<String, Any?>()
            (node as? Map<*, *>)?.forEach { (k, v) -> map[k.toString()] = v }
            val child = put(map[keys[0]], keys.drop(1), value)
            if (child == null) map.remove(keys[0]) else map[keys[0]] = child
            return map.ifEmpty { null }
        }
    }
}
