/*
 * Declares the chat backend's HTTP endpoints as suspend functions for Retrofit: login and session,
 * chat lists and message pages, read markers, file and sticker uploads, message deletion, and
 * fanfic browsing. The paths are relative, so they resolve against the base URL the Retrofit
 * instance is built with. Methods returning Response<...> let the caller inspect the status code
 * and error body without an exception. Methods returning a bare model type throw on a non-2xx
 * reply.
 */
package ru.renvano.chat.core.network

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

import okhttp3.MultipartBody

import ru.renvano.chat.core.model.ChatListResponse
import ru.renvano.chat.core.model.CreateStickerPackResponse
import ru.renvano.chat.core.model.FanficChapterResponse
import ru.renvano.chat.core.model.FanficDetailResponse
import ru.renvano.chat.core.model.FanficsListResponse
import ru.renvano.chat.core.model.LoginResponse
import ru.renvano.chat.core.model.MarkReadRequest
import ru.renvano.chat.core.model.MarkReadResponse
import ru.renvano.chat.core.model.MeResponse
import ru.renvano.chat.core.model.MessagesPageResponse
import ru.renvano.chat.core.model.StickerPacksResponse
import ru.renvano.chat.core.model.UploadStickerItemResponse
import ru.renvano.chat.core.model.UploadTokenResponse

interface RetrofitApi {
    /**
     * Decoded with the same model as me(), and a failing status throws rather than returning.
     */
    @GET("api/auth/csrf")
    suspend fun getCsrf(): MeResponse

    @GET("api/auth/me")
    suspend fun me(): MeResponse

    /**
     * Fields are sent form-encoded, and agree defaults to "1" so callers need not pass it.
     */
    @FormUrlEncoded
    @POST("api/auth/login")
    suspend fun login(
        @Field("username") username: String,
        @Field("password") password: String,
        @Field("agree") agree: String = "1",
    ): Response<LoginResponse>

    /**
     * Each login step returns a Response, so the caller can branch on its HTTP status and read the
     * error body when the step fails.
     */
    @FormUrlEncoded
    @POST("api/auth/login/email/code")
    suspend fun sendVerifyCode(@Field("email") email: String): Response<LoginResponse>

    @FormUrlEncoded
    @POST("api/auth/login/email/verify")
    suspend fun verifyEmail(@Field("code") code: String): Response<LoginResponse>

    @FormUrlEncoded
    @POST("api/auth/login/2fa")
    suspend fun login2fa(@Field("code") code: String): Response<LoginResponse>

    /**
     * Unit means only the status is of interest, not a body.
     */
    @POST("api/auth/logout")
    suspend fun logout(): Response<Unit>

    @GET("api/chats")
    suspend fun chats(): ChatListResponse

    /**
     * Retrofit omits null query parameters, so before and afterId are sent only when given, while
     * limit is always sent and defaults to 50.
     */
    @GET("api/chats/{id}/messages")
    suspend fun messages(
        @Path("id") chatId: Long,
        @Query("limit") limit: Int = 50,
        @Query("before") before: String? = null,
        @Query("afterId") afterId: Long? = null,
    ): MessagesPageResponse

    /**
     * The request body is serialized by the converter configured on the Retrofit instance.
     */
    @POST("api/chats/{id}/read")
    suspend fun markRead(
        @Path("id") chatId: Long,
        @Body body: MarkReadRequest,
    ): MarkReadResponse

    @Multipart
    @POST("api/chats/{chatId}/upload")
    suspend fun uploadChatFile(
        @Path("chatId") chatId: Long,
        @Part file: MultipartBody.Part,
    ): UploadTokenResponse

    /**
     * Each element of the list becomes its own part in a single multipart request to the same path
     * as the single-file upload.
     */
    @Multipart
    @POST("api/chats/{chatId}/upload")
    suspend fun uploadChatFiles(
        @Path("chatId") chatId: Long,
        @Part files: List<MultipartBody.Part>,
    ): UploadTokenResponse

    /**
     * Returns a Response so the caller can check whether the delete succeeded without catching an
     * exception.
     */
    @DELETE("api/chats/{chatId}/messages/{messageId}")
    suspend fun deleteMessageRest(
        @Path("chatId") chatId: Long,
        @Path("messageId") messageId: Long,
    ): Response<Unit>

    @GET("api/stickers/my")
    suspend fun myStickerPacks(): StickerPacksResponse

    /**
     * Only page is always sent, defaulting to 1; every null filter is left out of the query
     * string.
     */
    @GET("api/fanfics")
    suspend fun getFanfics(
        @Query("page") page: Int = 1,
        @Query("q") q: String? = null,
        @Query("sort") sort: String? = null,
        @Query("fandom") fandom: String? = null,
        @Query("author") author: String? = null,
        @Query("rating") rating: String? = null,
        @Query("category") category: String? = null,
        @Query("tags") tags: String? = null,
        @Query("characters") characters: String? = null,
        @Query("ai") ai: String? = null,
    ): FanficsListResponse

    /**
     * Takes the same parameters as getFanfics but calls a different path.
     */
    @GET("api/fanfics/ai")
    suspend fun getAiFanfics(
        @Query("page") page: Int = 1,
        @Query("q") q: String? = null,
        @Query("sort") sort: String? = null,
        @Query("fandom") fandom: String? = null,
        @Query("author") author: String? = null,
        @Query("rating") rating: String? = null,
        @Query("category") category: String? = null,
        @Query("tags") tags: String? = null,
        @Query("characters") characters: String? = null,
        @Query("ai") ai: String? = null,
    ): FanficsListResponse

    @GET("api/fanfics/{id}")
    suspend fun getFanficDetail(
        @Path("id") fanficId: Long,
    ): FanficDetailResponse

    @GET("api/fanfics/{id}/chapters/{chapterId}")
    suspend fun getFanficChapter(
        @Path("id") fanficId: Long,
        @Path("chapterId") chapterId: Long,
    ): FanficChapterResponse

    /**
     * The pack title is sent as a form field.
     */
    @FormUrlEncoded
    @POST("api/stickers/packs")
    suspend fun createStickerPack(@Field("title") title: String): CreateStickerPackResponse

    /**
     * Adds one uploaded file to the pack whose id is in the path.
     */
    @Multipart
    @POST("api/stickers/packs/{packId}/items")
    suspend fun uploadStickerItem(
        @Path("packId") packId: Long,
        @Part file: MultipartBody.Part,
    ): UploadStickerItemResponse
}
