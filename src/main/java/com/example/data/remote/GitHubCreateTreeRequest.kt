package com.example.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Corps de la création d'un arbre Git : [baseTree] (facultatif, sérialisé en
 * `base_tree`) et les entrées [tree].
 */
@JsonClass(generateAdapter = true)
data class GitHubCreateTreeRequest(
    @Json(name = "base_tree") val baseTree: String?,
    val tree: List<GitHubCreateTreeEntry>,
)
