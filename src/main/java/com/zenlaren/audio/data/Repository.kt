/*
 * Routes registration and login either to the remote API via ApiClient.service or to AppStore,
 * chosen by whether ApiClient.baseUrl is blank. Both run on Dispatchers.IO and return Result
 * instead of throwing. In remote mode an HttpException becomes a failure, while any other
 * Throwable retries the operation against AppStore.
 */
package com.zenlaren.audio.data

import com.zenlaren.audio.data.api.ApiClient
import com.zenlaren.audio.data.api.ApiLoginRequest
import com.zenlaren.audio.data.api.ApiRegisterRequest
import com.zenlaren.audio.data.api.toSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.HttpException

object Repository {
    /**
     * Any blank base URL, such as one of only whitespace, switches both operations to the
     * local-only path.
     */
    fun isDemoMode(): Boolean = ApiClient.baseUrl.isBlank()

    suspend fun register(name: String, phone: String, password: String): Result<Unit> = withContext(Dispatchers.IO) {
        if (!isDemoMode()) {
            try {
                val r = ApiClient.service.register(
                    ApiRegisterRequest(name, phone, AppStore.sha256(password))
                )
                // A response code of 0 counts as success; any other code fails with the server
                // message, or "error" when it is null.
                if (r.code == 0) Result.success(Unit)
                else Result.failure(IllegalStateException(r.message ?: "error"))
            } catch (e: HttpException) {
                Result.failure(e)
            } catch (e: Throwable) {
                // Errors other than HTTP ones fall back to the local store
                try {
                    // A false return becomes an IllegalStateException "exists" via error(), caught
                    // below; registerLocal gets the raw password, not the sha256 value sent to the
                    // API.
                    if (!AppStore.registerLocal(name, phone, password)) error("exists")
                    Result.success(Unit)
                } catch (e2: Throwable) {
                    Result.failure(e2)
                }
            }
        } else {
            // Only this path checks input: a 5-character password fails here with "invalid".
            if (name.isBlank() || phone.isBlank() || password.length < 6) {
                return@withContext Result.failure(IllegalArgumentException("invalid"))
            }
            if (AppStore.registerLocal(name, phone, password)) Result.success(Unit)
            else Result.failure(IllegalStateException("exists"))
        }
    }

    suspend fun login(phone: String, password: String): Result<UserSession> = withContext(Dispatchers.IO) {
        if (!isDemoMode()) {
            try {
                val r = ApiClient.service.login(
                    ApiLoginRequest(phone, AppStore.sha256(password))
                )
                val user = r.data
                if (user != null) {
                    val sess = user.toSession()
                    // Success needs both a non-null data field and a non-null toSession() result.
                    if (sess != null) Result.success(sess)
                    else Result.failure(IllegalStateException(r.message ?: "error"))
                } else {
                    Result.failure(IllegalStateException(r.message ?: "error"))
                }
            } catch (e: HttpException) {
                Result.failure(e)
            } catch (e: Throwable) {
                // Errors other than HTTP ones fall back to the local store
                try {
                    val s = AppStore.loginLocal(phone, password) ?: error("not_found")
                    Result.success(s)
                } catch (e2: Throwable) {
                    Result.failure(e2)
                }
            }
        } else {
            val s = AppStore.loginLocal(phone, password)
            if (s != null) Result.success(s)
            else Result.failure(IllegalStateException("not_found"))
        }
    }
}
