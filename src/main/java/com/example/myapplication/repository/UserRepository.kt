/*
 * Wraps each remote call on RetrofitClient.apiService in a suspend function that never throws and
 * instead returns a kotlin Result. Every method follows the same path: send the request, require
 * an HTTP success with a non-null body, then read the body's own status or error field to choose
 * between success and failure, and turn any exception into Result.failure. Most methods count a
 * status of "success" or null as success and replace a missing data list with an empty list. A few
 * depart from that rule: register and updateProfile also accept an empty status, getEvents and
 * getGifts never check a status, registerEvent uses a boolean error flag, enrollCourse needs the
 * exact "success", and getUserGroups reports HTTP and exception failures as an empty list. The
 * methods share only apiService and keep no other state, so they can be called in any order.
 */
package com.example.myapplication.repository

import android.content.ContentResolver
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log

import com.example.myapplication.api.CourseEnrollment
import com.example.myapplication.api.EnrollCourseRequest
import com.example.myapplication.api.EventRegistrationResponse
import com.example.myapplication.api.EventEnrollment
import com.example.myapplication.api.ForgotPasswordRequest
import com.example.myapplication.api.ForgotPasswordResponse
import com.example.myapplication.api.LikeCommunitySongRequest
import com.example.myapplication.api.RegisterData
import com.example.myapplication.api.RegisterEventRequest
import com.example.myapplication.api.RegisterRequest
import com.example.myapplication.api.UpdateProfileRequest
import com.example.myapplication.api.UserGroup
import com.example.myapplication.model.CommunityEntry
import com.example.myapplication.model.CommunitySong
import com.example.myapplication.model.Course
import com.example.myapplication.model.Event
import com.example.myapplication.model.Gift
import com.example.myapplication.model.LoginRequest
import com.example.myapplication.model.TutorialVideo
import com.example.myapplication.model.User
import com.example.myapplication.model.UserPackage
import com.example.myapplication.model.UserVideo
import com.example.myapplication.model.YearlyRankingUser
import com.example.myapplication.network.RetrofitClient
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 用户数据仓库
 */
class UserRepository {
    /**
     * The only shared dependency, read from RetrofitClient once when the repository is built; each
     * method calls through it and nothing else is cached between calls.
     */
    private val apiService = RetrofitClient.apiService

    /**
     * 用户登录
     */
    suspend fun login(email: String, password: String): Result<User> {
        // The whole call sits inside try, so network errors, parsing errors and the !! below all
        // come back as Result.failure instead of reaching the caller as exceptions.
        return try {
            Log.d("UserRepository", "开始登录请求 - email: $email")
            val response = apiService.login(LoginRequest(email, password))
            Log.d("UserRepository", "login - isSuccessful: ${response.isSuccessful}")
            Log.d("UserRepository", "login - code: ${response.code()}")
            
            // The first check is at the HTTP level: a non-2xx code or an empty body goes to the
            // else branch, and the body's own status is only looked at after this passes.
            if (response.isSuccessful && response.body() != null) {
                // The !! cannot throw here because the condition above has already checked the
                // same body for null.
                val body = response.body()!!
                Log.d("UserRepository", "login - status: '${body.status}'")
                Log.d("UserRepository", "login - message: '${body.message}'")
                Log.d("UserRepository", "login - data: ${body.data}")
                
                // Success needs both an acceptable status and non-null data; a body with status
                // "success" but no data still fails, and so does a body with data but status
                // "error".
                if ((body.status == "success" || body.status == null) && body.data != null) {
                    Log.d("UserRepository", "登录成功")
                    Result.success(body.data)
                } else {
                    Log.e("UserRepository", "login failed - status: ${body.status}, message: ${body.message}")
                    // The server's message becomes the exception text, so callers can show it
                    // directly; the fixed text is used only when the message is null.
                    Result.failure(Exception(body.message ?: "登录失败"))
                }
            } else {
                // Reads the raw error payload as a string for the log and the failure message; it
                // is null when the response carries no error body.
                val errorBody = response.errorBody()?.string()
                Log.e("UserRepository", "login - response not successful. Code: ${response.code()}, Error: $errorBody")
                // For a 500 reply with no error body the message reads "服务器响应错误: 500 - null",
                // because the null string is inserted into the template as it is.
                Result.failure(Exception("服务器响应错误: ${response.code()} - $errorBody"))
            }
        } catch (e: Exception) {
            Log.e("UserRepository", "login exception: ${e.message}", e)
            Log.e("UserRepository", "Exception type: ${e.javaClass.simpleName}")
            // Returns the caught exception itself, so the caller keeps its original type and stack
            // trace.
            Result.failure(e)
        }
    }

    /**
     * 用户注册
     */
    suspend fun register(
        ename: String?,
        cname: String?,
        nickname: String,
        email: String,
        gender: String,
        phone: String,
        whatsapp: String,
        instagram: String,
        password: String
    ): Result<RegisterData> {
        // Follows the same two-stage check as login, but the status rule and the handling of
        // missing data differ (see below).
        return try {
            Log.d("UserRepository", "开始注册请求 - email: $email, ename: $ename, cname: $cname")
            // ename and cname may be null here and are sent as empty strings; every other field is
            // passed through unchanged.
            val response = apiService.register(
                RegisterRequest(
                    ename = ename ?: "",
                    cname = cname ?: "",
                    nickname = nickname,
                    email = email,
                    gender = gender,
                    phone = phone,
                    whatsapp = whatsapp,
                    instagram = instagram,
                    password = password
                )
            )
            Log.d("UserRepository", "register - isSuccessful: ${response.isSuccessful}")
            Log.d("UserRepository", "register - code: ${response.code()}")
            
            if (response.isSuccessful && response.body() != null) {
                val body = response.body()!!
                Log.d("UserRepository", "register - status: '${body.status}'")
                Log.d("UserRepository", "register - message: '${body.message}'")
                Log.d("UserRepository", "register - data: ${body.data}")
                
                // status is read here without a null check, so this response type's status is
                // non-null; an empty string counts as success, where login accepts null instead.
                if (body.status == "success" || body.status.isEmpty()) {
                    // 注册成功，返回用户信息
                    if (body.data != null) {
                        Log.d("UserRepository", "注册成功 - userId: ${body.data.user_id}")
                        Result.success(body.data)
                    } else {
                        Log.e("UserRepository", "注册响应中无数据")
                        Result.failure(Exception("注册响应中无数据"))
                    }
                } else {
                    // The message is used only after the status check has failed; when the server
                    // leaves it null, the fixed "注册失败" text is used.
                    val errorMsg = body.message ?: "注册失败"
                    Log.e("UserRepository", "注册失败 - $errorMsg")
                    Result.failure(Exception(errorMsg))
                }
            } else {
                val errorBody = response.errorBody()?.string()
                Log.e("UserRepository", "register - response not successful. Code: ${response.code()}, Error: $errorBody")
                Result.failure(Exception("服务器响应错误: ${response.code()} - $errorBody"))
            }
        } catch (e: Exception) {
            Log.e("UserRepository", "register exception: ${e.message}", e)
            Result.failure(e)
        }
    }

    /**
     * 获取用户信息
     */
    suspend fun getUser(email: String): Result<User> {
        // Uses the same rule as login: status "success" or null, plus non-null data, is required
        // for success.
        return try {
            val response = apiService.getUser(email)
            if (response.isSuccessful && response.body() != null) {
                val apiResponse = response.body()!!
                if ((apiResponse.status == "success" || apiResponse.status == null) && apiResponse.data != null) {
                    Result.success(apiResponse.data)
                } else {
                    Result.failure(Exception(apiResponse.message ?: "获取用户信息失败"))
                }
            } else {
                // Unlike login, an HTTP failure here carries neither the code nor the error body,
                // so callers only see the generic text.
                Result.failure(Exception("服务器响应错误"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * 获取课程列表
     */
    suspend fun getCourses(): Result<List<Course>> {
        // A success status with null data returns an empty list, so "no courses" and "no data
        // field" both show up as an empty list.
        return try {
            val response = apiService.getCourses()
            if (response.isSuccessful && response.body() != null) {
                val apiResponse = response.body()!!
                if (apiResponse.status == "success" || apiResponse.status == null) {
                    Result.success(apiResponse.data ?: emptyList())
                } else {
                    Result.failure(Exception(apiResponse.message ?: "获取课程失败"))
                }
            } else {
                // The generic message drops the HTTP code; callers cannot tell a 404 from a 500.
                Result.failure(Exception("服务器响应错误"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * 获取活动列表
     */
    suspend fun getEvents(): Result<List<Event>> {
        // This response has no status envelope: any 2xx reply with a body is a success, whatever
        // it contains.
        return try {
            Log.d("UserRepository", "开始获取活动数据...")
            val response = apiService.getEvents()
            Log.d("UserRepository", "getEvents - isSuccessful: ${response.isSuccessful}")
            Log.d("UserRepository", "getEvents - code: ${response.code()}")
            
            if (response.isSuccessful && response.body() != null) {
                val eventListResponse = response.body()!!
                Log.d("UserRepository", "EventListResponse type: ${eventListResponse.javaClass.simpleName}")
                Log.d("UserRepository", "getEvents - events count: ${eventListResponse.events?.size ?: 0}")
                
                // A null events field becomes an empty list, so a successful result always holds a
                // non-null list.
                val events = eventListResponse.events ?: emptyList()
                Log.d("UserRepository", "getEvents - events count: ${events.size}")
                
                // 打印每个活动的关键字段
                events.forEachIndexed { index, event ->
                    Log.d("UserRepository", "Event[$index]: id=${event.id}, name='${event.name}', status='${event.status}', showInFrontend=${event.showInFrontend}")
                }
                
                // Every event is returned whatever its status or showInFrontend value; the loop
                // above only logs them and filters nothing.
                Result.success(events)
            } else {
                val errorBody = response.errorBody()?.string()
                Log.e("UserRepository", "getEvents - response not successful. Code: ${response.code()}, Error: $errorBody")
                Result.failure(Exception("服务器响应错误: ${response.code()} - $errorBody"))
            }
        } catch (e: Exception) {
            Log.e("UserRepository", "getEvents exception: ${e.message}", e)
            Log.e("UserRepository", "Exception type: ${e.javaClass.simpleName}")
            Result.failure(e)
        }
    }

    /**
     * 獲取禮品列表
     */
    suspend fun getGifts(): Result<List<Gift>> {
        // Like getEvents, there is no status check, so any 2xx reply with a body gives a success.
        return try {
            Log.d("UserRepository", "開始獲取禮品資料...")
            val response = apiService.getGifts()
            Log.d("UserRepository", "getGifts - isSuccessful: ${response.isSuccessful}, code: ${response.code()}")
            
            if (response.isSuccessful && response.body() != null) {
                val giftListResponse = response.body()!!
                // A missing gifts field becomes an empty list.
                val gifts = giftListResponse.gifts ?: emptyList()
                Log.d("UserRepository", "getGifts - count: ${gifts.size}")
                
                // 打印前 5 個禮品的關鍵欄位
                gifts.take(5).forEachIndexed { index, gift ->
                    Log.d("UserRepository", "Gift[$index]: id=${gift.id}, name='${gift.name}', points=${gift.pointsRequired}, quantity=${gift.quantity}, status='${gift.status}'")
                }
                
                // The full list is returned; only the first five gifts are logged, but none are
                // dropped.
                Result.success(gifts)
            } else {
                val errorBody = response.errorBody()?.string()
                Log.e("UserRepository", "getGifts - response not successful. Code: ${response.code()}, Error: $errorBody")
                Result.failure(Exception("服务器响应错误: ${response.code()} - $errorBody"))
            }
        } catch (e: Exception) {
            Log.e("UserRepository", "getGifts exception: ${e.message}", e)
            Result.failure(e)
        }
    }

    /**
     * 获取用户的课程报名记录
     */
    suspend fun getUserCourseEnrollments(userId: String): Result<List<CourseEnrollment>> {
        // Calls the API's getUserEnrollments and gives back course enrollments with the usual
        // status-or-null rule.
        return try {
            val response = apiService.getUserEnrollments(userId)
            if (response.isSuccessful && response.body() != null) {
                val apiResponse = response.body()!!
                if (apiResponse.status == "success" || apiResponse.status == null) {
                    Result.success(apiResponse.data ?: emptyList())
                } else {
                    Result.failure(Exception(apiResponse.message ?: "获取课程报名记录失败"))
                }
            } else {
                Result.failure(Exception("服务器响应错误"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * 获取用户的活动报名记录
     */
    suspend fun getUserEventEnrollments(userId: String): Result<List<EventEnrollment>> {
        // Same shape as getUserCourseEnrollments but for event enrollments, with its own fallback
        // message.
        return try {
            val response = apiService.getUserEventEnrollments(userId)
            if (response.isSuccessful && response.body() != null) {
                val apiResponse = response.body()!!
                if (apiResponse.status == "success" || apiResponse.status == null) {
                    Result.success(apiResponse.data ?: emptyList())
                } else {
                    Result.failure(Exception(apiResponse.message ?: "获取活动报名记录失败"))
                }
            } else {
                Result.failure(Exception("服务器响应错误"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * 更新个人资料
     */
    suspend fun updateProfile(
        userId: String,
        cname: String?,
        ename: String?,
        nickname: String?,
        gender: String?,
        phone: String?,
        whatsapp: String?,
        instagram: String?
    ): Result<User> {
        // Every field is always sent: null strings become empty strings and a null gender is sent
        // as "male", so the request never leaves a field out.
        return try {
            Log.d("UserRepository", "开始更新个人资料 - userId: $userId")
            Log.d("UserRepository", "更新数据 - phone: '$phone', whatsapp: '$whatsapp', instagram: '$instagram'")
            // user_id is passed through as given; no check is made that it is non-empty before the
            // request.
            val response = apiService.updateProfile(
                UpdateProfileRequest(
                    user_id = userId,
                    cname = cname ?: "",
                    ename = ename ?: "",
                    nickname = nickname ?: "",
                    gender = gender ?: "male",
                    phone = phone ?: "",
                    whatsapp = whatsapp ?: "",
                    instagram = instagram ?: ""
                )
            )
            Log.d("UserRepository", "updateProfile - isSuccessful: ${response.isSuccessful}")
            Log.d("UserRepository", "updateProfile - code: ${response.code()}")
            
            if (response.isSuccessful && response.body() != null) {
                val apiResponse = response.body()!!
                Log.d("UserRepository", "updateProfile - status: '${apiResponse.status}'")
                Log.d("UserRepository", "updateProfile - message: '${apiResponse.message}'")
                Log.d("UserRepository", "updateProfile - data: ${apiResponse.data}")
                Log.d("UserRepository", "updateProfile - user: ${apiResponse.data?.user}")
                
                // status 為空、為 "success" 或訊息含「成功」都視為成功
                val isSuccess = apiResponse.status == "success" || apiResponse.status.isEmpty() || 
                    (apiResponse.message?.contains("成功", ignoreCase = true) == true)
                
                // Under the rule above, status "fail" with message "资料更新成功" still takes the
                // success branch, because only the message text is matched.
                if (isSuccess) {
                    // 如果有返回用户信息，直接使用；否则返回一个表示需要重新获取用户信息的错误
                    if (apiResponse.data?.user != null) {
                        Log.d("UserRepository", "更新个人资料成功 - 从响应中获取用户信息")
                        // data.user is used without ?. because the condition just above has
                        // already checked data?.user for null.
                        Result.success(apiResponse.data.user)
                    } else {
                        // 更新成功但没有用户信息，需要重新获取用户信息
                        Log.d("UserRepository", "更新个人资料成功 - 但响应中没有用户信息，需要重新获取")
                        // The update itself went through, yet the result is a failure; only this
                        // message text tells it apart from a real error. A caller that wants the
                        // new profile can call getUser.
                        Result.failure(Exception("更新成功，但需要重新获取用户信息"))
                    }
                } else {
                    // The message is trimmed before use; when it is null, the fallback text
                    // includes the raw status, e.g. "更新个人资料失败: status=error".
                    val errorMsg = apiResponse.message?.trim()
                        ?: "更新个人资料失败: status=${apiResponse.status}"
                    Log.e("UserRepository", "更新个人资料失败 - status: '${apiResponse.status}', message: '$errorMsg'")
                    // A message made only of spaces trims to "", and this check then swaps in the
                    // fixed retry text so the exception is never blank.
                    Result.failure(Exception(if (errorMsg.isNotEmpty()) errorMsg else "更新个人资料失败，請稍後再試"))
                }
            } else {
                val errorBody = response.errorBody()?.string()
                Log.e("UserRepository", "updateProfile - response not successful. Code: ${response.code()}, Error: $errorBody")
                Result.failure(Exception("服务器响应错误: ${response.code()} - $errorBody"))
            }
        } catch (e: Exception) {
            Log.e("UserRepository", "updateProfile exception: ${e.message}", e)
            Result.failure(e)
        }
    }

    /**
     * 获取教学视频列表
     */
    suspend fun getTutorialVideos(userId: String? = null): Result<List<TutorialVideo>> {
        // userId defaults to null and is passed to the API as it is; the API receives null when no
        // user is given.
        return try {
            Log.d("UserRepository", "开始获取视频数据... userId=$userId")
            val response = apiService.getTutorialVideos(userId)
            Log.d("UserRepository", "getTutorialVideos - isSuccessful: ${response.isSuccessful}")
            Log.d("UserRepository", "getTutorialVideos - code: ${response.code()}")
            
            if (response.isSuccessful && response.body() != null) {
                val apiResponse = response.body()!!
                Log.d("UserRepository", "getTutorialVideos - status: '${apiResponse.status}'")
                Log.d("UserRepository", "getTutorialVideos - message: '${apiResponse.message}'")
                
                Log.d("UserRepository", "getTutorialVideos - data type: ${apiResponse.data?.javaClass?.simpleName}")
                // Only this status check decides the outcome; the per-video fields such as isFree,
                // accessType and allowedGroups are logged but not used to filter the list.
                if (apiResponse.status == "success" || apiResponse.status == null) {
                    val videos = apiResponse.data ?: emptyList()
                    Log.d("UserRepository", "getTutorialVideos - videos count: ${videos.size}")
                    
                    // 打印每个视频的关键字段
                    videos.forEachIndexed { index, video ->
                        Log.d("UserRepository", "Video[$index]: id=${video.id}, title='${video.title}', status='${video.status}', isFree=${video.isFree}, accessType='${video.accessType}', allowedGroups=${video.allowedGroups}")
                    }
                    
                    Result.success(videos)
                } else {
                    Log.e("UserRepository", "getTutorialVideos failed - status: ${apiResponse.status}, message: ${apiResponse.message}")
                    Result.failure(Exception(apiResponse.message ?: "獲取教學視頻失敗"))
                }
            } else {
                val errorBody = response.errorBody()?.string()
                Log.e("UserRepository", "getTutorialVideos - response not successful. Code: ${response.code()}, Error: $errorBody")
                Result.failure(Exception("服务器响应错误: ${response.code()} - $errorBody"))
            }
        } catch (e: Exception) {
            Log.e("UserRepository", "getTutorialVideos exception: ${e.message}", e)
            Result.failure(e)
        }
    }
    
    /**
     * 获取用户所属的所有群组
     */
    suspend fun getUserGroups(userId: String): Result<List<UserGroup>> {
        // Failures are reported in two ways: a non-success status gives Result.failure, while an
        // HTTP error or an exception gives a success with an empty list.
        return try {
            Log.d("UserRepository", "开始获取用户群组数据... userId=$userId")
            val response = apiService.getUserGroups(userId)
            Log.d("UserRepository", "getUserGroups - isSuccessful: ${response.isSuccessful}")
            Log.d("UserRepository", "getUserGroups - code: ${response.code()}")
            
            if (response.isSuccessful && response.body() != null) {
                val apiResponse = response.body()!!
                Log.d("UserRepository", "getUserGroups - status: '${apiResponse.status}'")
                Log.d("UserRepository", "getUserGroups - message: '${apiResponse.message}'")
                
                // Callers therefore see a failure only when the server replies 2xx with a bad
                // status; an outage looks the same as a user with no groups.
                if (apiResponse.status == "success" || apiResponse.status == null) {
                    val groups = apiResponse.data ?: emptyList()
                    Log.d("UserRepository", "getUserGroups - groups count: ${groups.size}")
                    
                    // 打印每个群组的关键字段
                    groups.forEachIndexed { index, group ->
                        Log.d("UserRepository", "Group[$index]: id=${group.id}, name='${group.name}'")
                    }
                    
                    Result.success(groups)
                } else {
                    Log.e("UserRepository", "getUserGroups failed - status: ${apiResponse.status}, message: ${apiResponse.message}")
                    Result.failure(Exception(apiResponse.message ?: "獲取用戶群組失敗"))
                }
            } else {
                val errorBody = response.errorBody()?.string()
                // The error body is read only for logging and is not passed on to the caller.
                Log.e("UserRepository", "getUserGroups - response not successful. Code: ${response.code()}, Error: $errorBody")
                // 如果获取群组失败，返回空列表而不是错误
                Result.success(emptyList())
            }
        } catch (e: Exception) {
            // Every exception, parse errors included, ends in the empty-list success below rather
            // than a failure.
            Log.e("UserRepository", "getUserGroups exception: ${e.message}", e)
            // 如果获取群组失败，返回空列表而不是错误
            Result.success(emptyList())
        }
    }

    /**
     * 獲取用戶影片列表
     */
    suspend fun getUserVideos(userId: String): Result<List<UserVideo>> {
        // Standard shape: a 2xx reply with status "success" or null gives the list (empty when
        // data is null); anything else is a failure.
        return try {
            Log.d("UserRepository", "开始获取用户视频数据... userId=$userId")
            val response = apiService.getUserVideos(userId)
            Log.d("UserRepository", "getUserVideos - isSuccessful: ${response.isSuccessful}")
            Log.d("UserRepository", "getUserVideos - code: ${response.code()}")
            
            if (response.isSuccessful && response.body() != null) {
                val apiResponse = response.body()!!
                Log.d("UserRepository", "getUserVideos - status: '${apiResponse.status}'")
                Log.d("UserRepository", "getUserVideos - message: '${apiResponse.message}'")
                
                if (apiResponse.status == "success" || apiResponse.status == null) {
                    val videos = apiResponse.data ?: emptyList()
                    Log.d("UserRepository", "getUserVideos - videos count: ${videos.size}")
                    
                    // 打印每個影片的關鍵欄位
                    videos.forEachIndexed { index, video ->
                        Log.d("UserRepository", "UserVideo[$index]: id=${video.id}, title='${video.title}', status='${video.status}'")
                    }
                    
                    Result.success(videos)
                } else {
                    Log.e("UserRepository", "getUserVideos failed - status: ${apiResponse.status}, message: ${apiResponse.message}")
                    Result.failure(Exception(apiResponse.message ?: "獲取用戶視頻失敗"))
                }
            } else {
                val errorBody = response.errorBody()?.string()
                Log.e("UserRepository", "getUserVideos - response not successful. Code: ${response.code()}, Error: $errorBody")
                Result.failure(Exception("服务器响应错误: ${response.code()} - $errorBody"))
            }
        } catch (e: Exception) {
            Log.e("UserRepository", "getUserVideos exception: ${e.message}", e)
            Result.failure(e)
        }
    }

    /**
     * Loads all community entries with no parameters, using the status-or-null rule; it logs
     * nothing, so failures are seen only through the returned exception.
     */
    suspend fun getCommunityEntries(): Result<List<CommunityEntry>> {
        return try {
            val response = apiService.getCommunityEntries()
            if (response.isSuccessful && response.body() != null) {
                val body = response.body()!!
                if (body.status == "success" || body.status == null) {
                    Result.success(body.data ?: emptyList())
                } else {
                    Result.failure(Exception(body.message ?: "獲取交流中心資料失敗"))
                }
            } else {
                val errorBody = response.errorBody()?.string()
                Result.failure(Exception("服务器响应错误: ${response.code()} - $errorBody"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Loads the songs of one entry; userId, when given, is sent along with entryId.
     */
    suspend fun getCommunitySongs(entryId: Int, userId: String?): Result<List<CommunitySong>> {
        // userId may be null and is passed to the API unchanged alongside entryId.
        return try {
            val response = apiService.getCommunitySongs(entryId, userId)
            if (response.isSuccessful && response.body() != null) {
                val body = response.body()!!
                if (body.status == "success" || body.status == null) {
                    Result.success(body.data ?: emptyList())
                } else {
                    Result.failure(Exception(body.message ?: "獲取參賽歌曲失敗"))
                }
            } else {
                val errorBody = response.errorBody()?.string()
                Result.failure(Exception("服务器响应错误: ${response.code()} - $errorBody"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Same shape as getPackages; an HTTP failure carries only the generic message without code or
     * body.
     */
    suspend fun getYearlyRanking(userId: String): Result<List<YearlyRankingUser>> {
        return try {
            val response = apiService.getYearlyRanking(userId)
            if (response.isSuccessful && response.body() != null) {
                val apiResponse = response.body()!!
                if (apiResponse.status == "success" || apiResponse.status == null) {
                    Result.success(apiResponse.data ?: emptyList())
                } else {
                    Result.failure(Exception(apiResponse.message ?: "获取年度排行榜失败"))
                }
            } else {
                Result.failure(Exception("服务器响应错误"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Sends user, song and entry ids in one request body and keeps nothing from the reply beyond
     * its status and message.
     */
    suspend fun likeCommunitySong(userId: String, songId: Int, entryId: Int): Result<Unit> {
        return try {
            val response = apiService.likeCommunitySong(
                LikeCommunitySongRequest(user_id = userId, song_id = songId, entry_id = entryId)
            )
            if (response.isSuccessful && response.body() != null) {
                val body = response.body()!!
                if (body.status == "success" || body.status == null) {
                    // Any data in the reply is thrown away; success is just Unit.
                    Result.success(Unit)
                } else {
                    Result.failure(Exception(body.message ?: "點讚失敗"))
                }
            } else {
                val errorBody = response.errorBody()?.string()
                Result.failure(Exception("服务器响应错误: ${response.code()} - $errorBody"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * 上載參賽歌曲：從 contentResolver 讀出檔案，以 multipart 送出；成功時帶回伺服器訊息。
     */
    suspend fun uploadCommunitySong(
        contentResolver: ContentResolver,
        fileUri: Uri,
        userId: String,
        entryId: Int,
        songTitle: String
    ): Result<String> {
        return try {
            // The file is read fully into memory before the request is built; if the provider
            // returns no stream, the !! throws and the catch below turns that into a failure.
            val bytes = contentResolver.openInputStream(fileUri)!!.use { it.readBytes() }
            // The file name is resolved in order: the provider's DISPLAY_NAME column, then the
            // URI's last path segment, then "song". For example, a URI whose query gives no row
            // falls back to its last path segment.
            val fileName = contentResolver.query(fileUri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { if (it.moveToFirst()) it.getString(0) else null } ?: fileUri.lastPathSegment ?: "song"
            // The part is sent under the form field "file"; the media type comes from the
            // resolver, and when getType returns null the body is built with no content type.
            val filePart = MultipartBody.Part.createFormData(
                "file", fileName, bytes.toRequestBody(contentResolver.getType(fileUri)?.toMediaTypeOrNull())
            )
            // The other form values are sent as plain text parts; entryId is sent as its decimal
            // string, e.g. 12 becomes "12".
            val text = "text/plain".toMediaTypeOrNull()
            // The argument order (file, user id, entry id, title) must match the parameter order
            // of the API method.
            val response = apiService.uploadCommunitySong(
                filePart, userId.toRequestBody(text), entryId.toString().toRequestBody(text), songTitle.toRequestBody(text)
            )
            if (response.isSuccessful && response.body() != null) {
                val body = response.body()!!
                if (body.status == "success" || body.status == null) {
                    // On success the server's message is returned so the UI can show it; when the
                    // message is null, "上載成功" is used.
                    Result.success(body.message ?: "上載成功")
                } else {
                    Result.failure(Exception(body.message ?: "上載失敗"))
                }
            } else {
                val errorBody = response.errorBody()?.string()
                Result.failure(Exception("服务器响应错误: ${response.code()} - $errorBody"))
            }
        } catch (e: Exception) {
            Log.e("UserRepository", "uploadCommunitySong exception: ${e.message}", e)
            Result.failure(e)
        }
    }

    /**
     * 获取用户的课程套票
     */
    suspend fun getPackages(userId: String): Result<List<UserPackage>> {
        // Calls the API's getUserPackages; unlike most other short methods here, exceptions are
        // logged before being returned.
        return try {
            val response = apiService.getUserPackages(userId)
            if (response.isSuccessful && response.body() != null) {
                val apiResponse = response.body()!!
                if (apiResponse.status == "success" || apiResponse.status == null) {
                    Result.success(apiResponse.data ?: emptyList())
                } else {
                    Result.failure(Exception(apiResponse.message ?: "获取课程套票失败"))
                }
            } else {
                Result.failure(Exception("服务器响应错误"))
            }
        } catch (e: Exception) {
            Log.e("UserRepository", "getPackages exception: ${e.message}", e)
            Result.failure(e)
        }
    }

    /**
     * 忘记密码
     */
    suspend fun forgotPassword(email: String): Result<ForgotPasswordResponse> {
        // Uses the status-or-null rule, but unlike login a missing data field is not treated as a
        // failure.
        return try {
            Log.d("UserRepository", "开始忘记密码请求 - email: $email")
            val response = apiService.forgotPassword(ForgotPasswordRequest(email))
            Log.d("UserRepository", "forgotPassword - isSuccessful: ${response.isSuccessful}")
            Log.d("UserRepository", "forgotPassword - code: ${response.code()}")
            
            if (response.isSuccessful && response.body() != null) {
                val apiResponse = response.body()!!
                Log.d("UserRepository", "forgotPassword - status: '${apiResponse.status}'")
                Log.d("UserRepository", "forgotPassword - message: '${apiResponse.message}'")
                
                if (apiResponse.status == "success" || apiResponse.status == null) {
                    if (apiResponse.data != null) {
                        Log.d("UserRepository", "忘记密码请求成功")
                        Result.success(apiResponse.data)
                    } else {
                        Log.d("UserRepository", "忘记密码请求成功，但无返回数据")
                        // A success with no data still returns a non-null object with all three
                        // fields null, so callers never receive a null value.
                        Result.success(ForgotPasswordResponse(null, null, null))
                    }
                } else {
                    val errorMsg = apiResponse.message ?: "忘记密码请求失败"
                    Log.e("UserRepository", "忘记密码请求失败 - $errorMsg")
                    Result.failure(Exception(errorMsg))
                }
            } else {
                val errorBody = response.errorBody()?.string()
                Log.e("UserRepository", "forgotPassword - response not successful. Code: ${response.code()}, Error: $errorBody")
                Result.failure(Exception("服务器响应错误: ${response.code()} - $errorBody"))
            }
        } catch (e: Exception) {
            Log.e("UserRepository", "forgotPassword exception: ${e.message}", e)
            Result.failure(e)
        }
    }

    /**
     * 活动报名
     */
    suspend fun registerEvent(userId: String, eventId: Int, timeSlotId: Int? = null, price: Double): Result<EventRegistrationResponse> {
        // price is a Double and timeSlotId defaults to null; both are copied into the request
        // without any checks.
        return try {
            Log.d("UserRepository", "开始活动报名请求 - userId: $userId, eventId: $eventId, timeSlotId: $timeSlotId, price: $price")
            val response = apiService.registerEvent(
                RegisterEventRequest(
                    user_id = userId,
                    event_id = eventId,
                    time_slot_id = timeSlotId,
                    price = price
                )
            )
            Log.d("UserRepository", "registerEvent - isSuccessful: ${response.isSuccessful}")
            Log.d("UserRepository", "registerEvent - code: ${response.code()}")
            
            if (response.isSuccessful && response.body() != null) {
                val apiResponse = response.body()!!
                Log.d("UserRepository", "registerEvent - error: ${apiResponse.error}, message: '${apiResponse.message}'")
                
                // Success depends on the boolean error field, not on a status string; the whole
                // response is returned so callers can read every field it holds.
                if (!apiResponse.error) {
                    Log.d("UserRepository", "活动报名成功")
                    Result.success(apiResponse)
                } else {
                    // The server message is used when present, otherwise the fixed "活动报名失败" text.
                    val errorMsg = apiResponse.message ?: "活动报名失败"
                    Log.e("UserRepository", "活动报名失败 - $errorMsg")
                    Result.failure(Exception(errorMsg))
                }
            } else {
                val errorBody = response.errorBody()?.string()
                Log.e("UserRepository", "registerEvent - response not successful. Code: ${response.code()}, Error: $errorBody")
                Result.failure(Exception("服务器响应错误: ${response.code()} - $errorBody"))
            }
        } catch (e: Exception) {
            Log.e("UserRepository", "registerEvent exception: ${e.message}", e)
            Result.failure(e)
        }
    }

    /**
     * 课程报名
     */
    suspend fun enrollCourse(
        userId: String,
        courseId: Int,
        timeSlotId: Int? = null,
        courseIdInteger: Int? = null,
        paymentMethod: String? = null,
        packageNumberId: String? = null,
        couponCode: String? = null
    ): Result<Map<String, Any?>> {
        // Every optional argument defaults to null and is sent as null when not given.
        return try {
            Log.d("UserRepository", "开始课程报名请求 - userId: $userId, courseId: $courseId, timeSlotId: $timeSlotId, paymentMethod: $paymentMethod")
            val response = apiService.enrollCourse(
                EnrollCourseRequest(
                    user_id = userId,
                    course_id = courseId,
                    time_slot_id = timeSlotId,
                    course_id_integer = courseIdInteger,
                    payment_method = paymentMethod,
                    package_number_id = packageNumberId,
                    coupon_code = couponCode
                )
            )
            Log.d("UserRepository", "enrollCourse - isSuccessful: ${response.isSuccessful}")
            Log.d("UserRepository", "enrollCourse - code: ${response.code()}")
            
            if (response.isSuccessful && response.body() != null) {
                val apiResponse = response.body()!!
                Log.d("UserRepository", "enrollCourse - status: '${apiResponse.status}', message: '${apiResponse.message}'")
                
                // Only the exact string "success" passes; a null status, which most other methods
                // here accept, ends in failure here.
                if (apiResponse.status == "success") {
                    Log.d("UserRepository", "课程报名成功")
                    // The map always has both keys, and either value can be null; a reply with
                    // status "success" and no data gives {enrollment_id=null, payment_url=null}.
                    Result.success(
                        mapOf(
                            "enrollment_id" to apiResponse.data?.enrollment_id,
                            "payment_url" to apiResponse.data?.payment_url
                        )
                    )
                } else {
                    val errorMsg = apiResponse.message ?: "课程报名失败"
                    Log.e("UserRepository", "课程报名失败 - $errorMsg")
                    // The failure carries the server message, or "课程报名失败" when the server sends
                    // none.
                    Result.failure(Exception(errorMsg))
                }
            } else {
                val errorBody = response.errorBody()?.string()
                Log.e("UserRepository", "enrollCourse - response not successful. Code: ${response.code()}, Error: $errorBody")
                Result.failure(Exception("服务器响应错误: ${response.code()} - $errorBody"))
            }
        } catch (e: Exception) {
            Log.e("UserRepository", "enrollCourse exception: ${e.message}", e)
            Result.failure(e)
        }
    }
}
