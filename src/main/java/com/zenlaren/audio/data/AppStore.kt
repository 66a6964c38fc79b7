/*
 * Keeps the user session, the server address and a list of local accounts in one preferences
 * DataStore reached through the application context, with Gson turning objects into JSON strings.
 * init must run before any member that reads or writes the store, because each of them goes
 * through appContext. Local registration and login read the whole account list, match on phone
 * number and compare password hashes from localHash: salted accounts use PBKDF2, unsalted ones
 * plain SHA-256.
 */
package com.zenlaren.audio.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zenlaren.audio.data.api.ApiClient
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking

/** Minimal DataStore wrapper for session + server URL + local demo accounts. */
object AppStore {
    private val gson = Gson()
    private lateinit var appContext: Context

    /**
     * All three keys live in the same store; accounts are held as one JSON array string under
     * KEY_ACCOUNTS.
     */
    private val KEY_SESSION = stringPreferencesKey("session")
    private val KEY_SERVER = stringPreferencesKey("server_url")
    private val KEY_ACCOUNTS = stringPreferencesKey("demo_accounts")

    /** salt is null for accounts stored before salting; their hash is a plain sha256. */
    private data class LocalAccount(val name: String, val phone: String, val hash: String, val salt: String? = null)

    fun init(context: Context) { appContext = context.applicationContext }

    // Built lazily so that init() has set appContext before the DataStore is touched
    val sessionFlow: Flow<UserSession?> by lazy {
        appContext.dataStore.data.map { prefs ->
            prefs[KEY_SESSION]?.let { runCatching { gson.fromJson(it, UserSession::class.java) }.getOrNull() }
        }
    }

    val serverUrlFlow: Flow<String> by lazy { appContext.dataStore.data.map { it[KEY_SERVER] ?: "" } }

    suspend fun saveSession(session: UserSession) {
        appContext.dataStore.edit { it[KEY_SESSION] = gson.toJson(session) }
    }
    suspend fun clearSession() { appContext.dataStore.edit { it.remove(KEY_SESSION) } }

    /**
     * Blocks the calling thread until the first value arrives; any failure, including an unset
     * appContext, gives an empty string.
     */
    fun serverUrlBlocking(): String = try {
        runBlocking { serverUrlFlow.first() }
    } catch (e: Exception) { "" }

    suspend fun saveServerUrl(url: String) {
        appContext.dataStore.edit { it[KEY_SERVER] = url.trim().trimEnd('/') }
    }

    /** Saves the address as saveServerUrl does and applies it to the client at once. */
    suspend fun setServerBaseUrl(url: String) {
        saveServerUrl(url)
        ApiClient.baseUrl = url.trim().trimEnd('/')
    }

    private suspend fun readAccounts(): MutableList<LocalAccount> {
        // A missing key reads as an empty JSON array.
        val json = appContext.dataStore.data.map { it[KEY_ACCOUNTS] ?: "[]" }.first()
        val type = object : TypeToken<MutableList<LocalAccount>>() {}.type
        // Unparseable JSON gives a fresh empty list, so the next registration writes over the
        // stored one.
        return runCatching { gson.fromJson<MutableList<LocalAccount>>(json, type) }.getOrDefault(ArrayList())
    }

    suspend fun registerLocal(name: String, phone: String, password: String): Boolean {
        val list = readAccounts()
        // Phone numbers are unique; a duplicate leaves the store unchanged and returns false.
        if (list.any { it.phone == phone }) return false
        // 16 random bytes become a 32-character hex salt; localHash uses the UTF-8 bytes of that
        // hex text, not the raw bytes.
        val salt = hex(ByteArray(16).also { SecureRandom().nextBytes(it) })
        list.add(LocalAccount(name, phone, localHash(password, salt), salt))
        appContext.dataStore.edit { it[KEY_ACCOUNTS] = gson.toJson(list) }
        return true
    }

    suspend fun loginLocal(phone: String, password: String): UserSession? {
        // Because && short-circuits, the hash is computed only for accounts whose phone matches.
        val acc = readAccounts().firstOrNull { it.phone == phone && it.hash == localHash(password, it.salt) } ?: return null
        return UserSession(acc.name, acc.phone)
    }

    /** The stored form of a local password: salted PBKDF2, or sha256 for an account without a salt. */
    private fun localHash(password: String, salt: String?): String {
        if (salt == null) return sha256(password)
        // 600,000 iterations and a 256-bit key give 32 bytes, which hex turns into 64 characters.
        val spec = PBEKeySpec(password.toCharArray(), salt.toByteArray(Charsets.UTF_8), 600_000, 256)
        return hex(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded)
    }

    fun sha256(text: String): String {
        val d = MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
        return hex(d)
    }

    /**
     * Each byte becomes two lowercase hex digits.
     */
    private fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }
}
