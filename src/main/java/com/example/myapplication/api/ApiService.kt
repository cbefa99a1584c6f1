/*
 * Declares the app's server endpoints as a Retrofit interface, where each suspend method maps to
 * one script path plus its query parameters, JSON body or multipart parts. Every method returns a
 * Retrofit Response, so non-2xx status codes arrive as values rather than exceptions, and callers
 * must check for success before reading the body; network failures still throw. Most payloads come
 * inside the shared ApiResponse envelope, while registration, avatar, profile, enrollment, event,
 * gift, song-upload and status calls parse their own top-level types. For the community song
 * upload, the file part carries its own part name and the other fields are named plain request
 * bodies. All methods must be called from a coroutine.
 */
package com.example.myapplication.api

import com.example.myapplication.model.ApiResponse
import com.example.myapplication.model.AvatarBorder
import com.example.myapplication.model.Badge
import com.example.myapplication.model.CommunityEntry
import com.example.myapplication.model.CommunitySong
import com.example.myapplication.model.Course
import com.example.myapplication.model.Instructor
import com.example.myapplication.model.LoginRequest
import com.example.myapplication.model.TutorialVideo
import com.example.myapplication.model.User
import com.example.myapplication.model.UserPackage
import com.example.myapplication.model.UserVideo
import com.example.myapplication.model.YearlyRankingUser
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

/**
 * Retrofit builds the implementation from these annotations at runtime; paths without a leading
 * slash are appended to the base URL's path.
 */
interface ApiService {
    /**
     * Unlike login, this reply is not wrapped in ApiResponse, so the body is parsed directly as
     * RegisterResponse.
     */
    @POST("register.php")
    suspend fun register(@Body request: RegisterRequest): Response<RegisterResponse>

    /**
     * Credentials travel in the JSON body rather than the URL, and on success the envelope carries
     * the User.
     */
    @POST("login.php")
    suspend fun login(@Body request: LoginRequest): Response<ApiResponse<User>>

    /**
     * The email is sent as a query string that Retrofit URL-encodes, so characters such as @ or +
     * reach the server intact.
     */
    @GET("get_user.php")
    suspend fun getUser(@Query("email") email: String): Response<ApiResponse<User>>

    /**
     * Like the badge and ranking calls, this one takes the user id as the user_id query parameter
     * and returns its list inside the ApiResponse envelope.
     */
    @GET("get_available_borders.php")
    suspend fun getAvailableBorders(@Query("user_id") userId: String): Response<ApiResponse<List<AvatarBorder>>>

    @GET("get_available_badges.php")
    suspend fun getAvailableBadges(@Query("user_id") userId: String): Response<ApiResponse<List<Badge>>>

    /**
     * 获取年度排行榜
     *
     * @param userId 当前用户的ID
     * @return 包含排行榜用户列表的响应
     */
    @GET("get_yearly_ranking.php")
    suspend fun getYearlyRanking(@Query("user_id") userId: String): Response<ApiResponse<List<YearlyRankingUser>>>

    /**
     * The body is typed Any, so whatever object the caller passes is serialized by the configured
     * converter, and nothing at compile time ties it to a request shape.
     */
    @POST("upload_avatar.php")
    suspend fun uploadAvatar(@Body request: Any): Response<AvatarUploadResponse>

    /**
     * Returns the bare SimpleStatusResponse, the same type likeCommunitySong uses, rather than an
     * ApiResponse.
     */
    @POST("update_appearance_settings.php")
    suspend fun updateAppearanceSettings(@Body request: UpdateAppearanceSettingsRequest): Response<SimpleStatusResponse>

    @POST("update_profile.php")
    suspend fun updateProfile(@Body request: UpdateProfileRequest): Response<UpdateProfileResponse>

    /**
     * Here the ForgotPasswordResponse sits inside the ApiResponse envelope, unlike the top-level
     * replies of register and updateProfile.
     */
    @POST("forgot_password.php")
    suspend fun forgotPassword(@Body request: ForgotPasswordRequest): Response<ApiResponse<ForgotPasswordResponse>>

    /**
     * Get courses list
     */
    @GET("get_courses.php")
    suspend fun getCourses(): Response<ApiResponse<List<Course>>>

    /**
     * Get instructors list
     */
    @GET("get_instructors.php")
    suspend fun getInstructors(): Response<ApiResponse<List<Instructor>>>

    /**
     * Enroll in a course
     */
    @POST("enroll_course.php")
    suspend fun enrollCourse(@Body request: EnrollCourseRequest): Response<CourseEnrollmentResponse>

    /**
     * Get user's course enrollments
     */
    @GET("get_user_enrollments.php")
    suspend fun getUserEnrollments(@Query("user_id") userId: String): Response<ApiResponse<List<CourseEnrollment>>>

    /**
     * Get user's course packages
     */
    @GET("get_user_packages.php")
    suspend fun getUserPackages(@Query("user_id") userId: String): Response<ApiResponse<List<UserPackage>>>

    /**
     * Get events list
     */
    @GET("get_events.php")
    suspend fun getEvents(): Response<EventListResponse>

    /**
     * Get gift list
     */
    @GET("get_gifts.php")
    suspend fun getGifts(): Response<GiftListResponse>

    /**
     * Register for an event
     */
    @POST("register_event.php")
    suspend fun registerEvent(@Body request: RegisterEventRequest): Response<EventRegistrationResponse>

    /**
     * Get user's event enrollments
     */
    @GET("get_user_event_enrollments.php")
    suspend fun getUserEventEnrollments(@Query("user_id") userId: String): Response<ApiResponse<List<EventEnrollment>>>

    /**
     * Get user's videos list
     */
    @GET("get_user_videos.php")
    suspend fun getUserVideos(@Query("user_id") userId: String): Response<ApiResponse<List<UserVideo>>>

    /**
     * Get user's group memberships
     */
    @GET("get_user_groups.php")
    suspend fun getUserGroups(@Query("user_id") userId: String): Response<ApiResponse<List<UserGroup>>>

    /**
     * Check app version for updates
     */
    @GET("check_app_version.php")
    suspend fun checkAppVersion(): Response<ApiResponse<AppVersionInfo>>

    /**
     * Get community song entries
     */
    @GET("get_community_entries.php")
    suspend fun getCommunityEntries(): Response<ApiResponse<List<CommunityEntry>>>

    /**
     * Get community songs for a specific entry
     */
    @GET("get_community_songs.php")
    suspend fun getCommunitySongs(
        @Query("entry_id") entryId: Int,
        @Query("user_id") userId: String? = null
    ): Response<ApiResponse<List<CommunitySong>>>

    /**
     * Upload community song (multipart form data)
     */
    @Multipart
    @POST("upload_community_song.php")
    suspend fun uploadCommunitySong(
        @Part file: okhttp3.MultipartBody.Part,
        @Part("user_id") userId: okhttp3.RequestBody,
        @Part("entry_id") entryId: okhttp3.RequestBody,
        @Part("song_title") songTitle: okhttp3.RequestBody
    ): Response<SongUploadApiResponse>

    /**
     * Like a community song
     */
    @POST("like_community_song.php")
    suspend fun likeCommunitySong(
        @Body request: LikeCommunitySongRequest
    ): Response<SimpleStatusResponse>

    /**
     * When userId is null, Retrofit leaves user_id out of the URL entirely, as it does for
     * getCommunitySongs.
     */
    @GET("get_tutorial_videos.php")
    suspend fun getTutorialVideos(@Query("user_id") userId: String? = null): Response<ApiResponse<List<TutorialVideo>>>

}
