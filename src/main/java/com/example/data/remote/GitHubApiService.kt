/*
 * GitHub REST endpoints the storage engine calls, for Retrofit. Paths and branch names arrive
 * already percent-encoded (encodePathSegments), so their @Path values are marked encoded. The raw
 * downloads ask for raw bytes with their own Accept header and are streamed.
 */
package com.example.data.remote

import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Headers
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming

/**
 * Retrofit interface for the GitHub REST calls. Each method is a suspend function that returns the
 * raw Response, so callers check the status code and error body themselves and no exception is
 * thrown for a non-2xx reply.
 */
interface GitHubApiService {
    @GET("user")
    suspend fun getAuthenticatedUser(): Response<GitHubUserResponse>

    @GET("repos/{owner}/{repo}")
    suspend fun getRepository(
        @Path("owner") owner: String,
        @Path("repo") repo: String
    ): Response<GitHubRepoResponse>

    /**
     * The contents endpoint returns a JSON array for a folder, which this method expects.
     * getFileMeta below calls the same URL but expects a single object, which GitHub returns when
     * the path is a file. The ref query picks the branch or commit to read.
     */
    @GET("repos/{owner}/{repo}/contents/{path}")
    suspend fun listContents(
        @Path("owner") owner: String,
        @Path("repo") repo: String,
        @Path(value = "path", encoded = true) path: String,
        @Query("ref") ref: String
    ): Response<List<GitHubContentItem>>

    /**
     * Same URL as listContents, but typed for one item, so a folder path here fails to decode. Use
     * it only when the path is known to be a file.
     */
    @GET("repos/{owner}/{repo}/contents/{path}")
    suspend fun getFileMeta(
        @Path("owner") owner: String,
        @Path("repo") repo: String,
        @Path(value = "path", encoded = true) path: String,
        @Query("ref") ref: String
    ): Response<GitHubContentItem>

    @Streaming
    @Headers("Accept: $RAW_MEDIA_TYPE")
    @GET("repos/{owner}/{repo}/contents/{path}")
    suspend fun downloadContentRaw(
        @Path("owner") owner: String,
        @Path("repo") repo: String,
        @Path(value = "path", encoded = true) path: String,
        @Query("ref") ref: String
    ): Response<ResponseBody>

    /**
     * Fetches content by blob SHA instead of by path, so it needs no ref and is unaffected by
     * where the file sits in the tree. Like downloadContentRaw, it streams and leaves closing the
     * body to the caller.
     */
    @Streaming
    @Headers("Accept: $RAW_MEDIA_TYPE")
    @GET("repos/{owner}/{repo}/git/blobs/{sha}")
    suspend fun downloadBlobRaw(
        @Path("owner") owner: String,
        @Path("repo") repo: String,
        @Path("sha") sha: String
    ): Response<ResponseBody>

    /**
     * GitHub reads a single ref at git/ref (singular) but updates it at git/refs (plural), so the
     * two paths differ on purpose.
     */
    @GET("repos/{owner}/{repo}/git/ref/heads/{branch}")
    suspend fun getBranchRef(
        @Path("owner") owner: String,
        @Path("repo") repo: String,
        @Path(value = "branch", encoded = true) branch: String
    ): Response<GitHubRefResponse>

    /**
     * Moves the branch head to the commit in the request body; this is the last step of a commit
     * built through the blob, tree and commit calls.
     */
    @PATCH("repos/{owner}/{repo}/git/refs/heads/{branch}")
    suspend fun updateBranchRef(
        @Path("owner") owner: String,
        @Path("repo") repo: String,
        @Path(value = "branch", encoded = true) branch: String,
        @Body body: GitHubUpdateRefRequest
    ): Response<GitHubRefResponse>

    @GET("repos/{owner}/{repo}/git/commits/{sha}")
    suspend fun getGitCommit(
        @Path("owner") owner: String,
        @Path("repo") repo: String,
        @Path("sha") sha: String
    ): Response<GitHubCommitObject>

    /**
     * The recursive value is sent as a number in the query; when it is requested, the response
     * lists nested entries with their full paths.
     */
    @GET("repos/{owner}/{repo}/git/trees/{sha}")
    suspend fun getGitTree(
        @Path("owner") owner: String,
        @Path("repo") repo: String,
        @Path("sha") sha: String,
        @Query("recursive") recursive: Int
    ): Response<GitHubTreeResponse>

    /**
     * The body is a prebuilt RequestBody, so the caller serializes the JSON, including the content
     * and its encoding.
     */
    @POST("repos/{owner}/{repo}/git/blobs")
    suspend fun createGitBlob(
        @Path("owner") owner: String,
        @Path("repo") repo: String,
        @Body body: RequestBody
    ): Response<GitHubCreateBlobResponse>

    /**
     * Also takes a prebuilt RequestBody; the caller supplies any base tree and the entries in its
     * own JSON.
     */
    @POST("repos/{owner}/{repo}/git/trees")
    suspend fun createGitTree(
        @Path("owner") owner: String,
        @Path("repo") repo: String,
        @Body body: RequestBody
    ): Response<GitHubTreeResponse>

    @POST("repos/{owner}/{repo}/git/commits")
    suspend fun createGitCommit(
        @Path("owner") owner: String,
        @Path("repo") repo: String,
        @Body body: GitHubCreateCommitRequest
    ): Response<GitHubCommitObject>

    /**
     * Creates or replaces one file through the contents API; the caller's JSON carries the
     * content, message and, for an update, the current SHA.
     */
    @PUT("repos/{owner}/{repo}/contents/{path}")
    suspend fun putContent(
        @Path("owner") owner: String,
        @Path("repo") repo: String,
        @Path(value = "path", encoded = true) path: String,
        @Body body: RequestBody
    ): Response<GitHubPutContentResponse>

    @HTTP(method = "DELETE", path = "repos/{owner}/{repo}/contents/{path}", hasBody = true)
    suspend fun deleteContent(
        @Path("owner") owner: String,
        @Path("repo") repo: String,
        @Path(value = "path", encoded = true) path: String,
        @Body body: GitHubDeleteContentRequest
    ): Response<ResponseBody>

    /**
     * Retrofit leaves out a query parameter whose value is null, so each filter applies only when
     * the caller passes it.
     */
    @GET("repos/{owner}/{repo}/commits")
    suspend fun listCommits(
        @Path("owner") owner: String,
        @Path("repo") repo: String,
        @Query("sha") branch: String? = null,
        @Query("path") path: String? = null,
        @Query("per_page") per_page: Int? = null
    ): Response<List<GitHubRepoCommitItem>>

    @GET("repos/{owner}/{repo}/commits/{sha}")
    suspend fun getCommitDetail(
        @Path("owner") owner: String,
        @Path("repo") repo: String,
        @Path("sha") sha: String
    ): Response<GitHubCommitDetailResponse>

    companion object {
        // Must be a compile-time constant because the @Headers annotations above interpolate it.
        const val RAW_MEDIA_TYPE = "application/vnd.github.raw"
    }
}
