/*
 * The signed-in account, with what signs in and out, and its watch history.
 */
package com.dorvinia.bilitools.data

import com.dorvinia.bilitools.data.model.HistoryItem
import com.dorvinia.bilitools.data.model.QrLoginInfo
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Built from the nav endpoint's mid, uname, face, level_info.current_level, money and follower
 * fields.
 */
data class Account(val mid: Long, val name: String, val avatarUrl: String?, val level: Int, val coins: Long, val followers: Long)

/** A captcha to pass; its token goes back with the answer. */
data class CaptchaParams(val token: String, val gt: String, val challenge: String)

/**
 * qrPoll maps the poll's own code onto these values. Any code it does not list becomes Waiting.
 */
enum class QrPollStatus { Waiting, Scanned, Expired, Confirmed }

/** A password sign-in ends signed in, or needs the phone check that [risk] names. */
data class PasswordLoginResult(val risk: RiskCheck?)

/**
 * Taken from the query parameters of the url that passwordLogin receives. phone stays null when
 * that parameter is absent.
 */
data class RiskCheck(val tmpCode: String, val requestId: String, val source: String, val phone: String?)

/**
 * total comes from the response's page object, not from items.size, so it counts every match and
 * not just this page.
 */
data class HistoryPage(val items: List<HistoryItem>, val total: Int)

/**
 * Responses are decoded into untyped maps and lists, so the fields are read with unchecked casts.
 */
@Suppress("UNCHECKED_CAST")
class AccountRepository(
    private val client: OkHttpClient,
    private val baseUrl: String,
    private val session: SessionRepository,
) {
    /**
     * The reflective adapter serves the typed country response. anyAdapter turns any JSON into
     * maps, lists and doubles, which is why numbers are read through Number.
     */
    private val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
    private val anyAdapter = moshi.adapter(Any::class.java)

    /** The account, or null when not signed in. */
    suspend fun account(): Account? {
        // With no session no request is sent. A server code of -101 is taken as signed out: the
        // stored session is cleared and null returned, while any other API error propagates.
        if (!session.isLoggedIn) return null
        val data = try {
            call("/x/web-interface/nav")
        } catch (error: BiliApiException) {
            if (error.code == -101) return null.also { session.clear() } else throw error
        }
        return Account(
            data.long("mid"), data["uname"] as String, data["face"] as String?,
            ((data["level_info"] as Map<String, Any?>)["current_level"] as Number).toInt(), data.long("money"), data.long("follower"),
        )
    }

    /**
     * Returns the url to show as a QR code and the key that qrPoll sends back.
     */
    suspend fun qrGenerate(): QrLoginInfo = call("/x/passport-login/web/qrcode/generate").let {
        QrLoginInfo(it["url"] as String, it["qrcode_key"] as String)
    }

    /**
     * Reads the code inside the envelope's data, not the envelope code that call has already
     * checked. For example, 86038 in data gives Expired.
     */
    suspend fun qrPoll(key: String): QrPollStatus = when ((call("/x/passport-login/web/qrcode/poll", "qrcode_key" to key)["code"] as Number).toInt()) {
        0 -> QrPollStatus.Confirmed
        86090 -> QrPollStatus.Scanned
        86038 -> QrPollStatus.Expired
        else -> QrPollStatus.Waiting
    }

    /**
     * The token sits at the top level of data, while gt and challenge are nested under geetest.
     */
    suspend fun captcha(): CaptchaParams = call("/x/passport-login/captcha").let {
        val geetest = it["geetest"] as Map<String, Any?>
        CaptchaParams(it["token"] as String, geetest["gt"] as String, geetest["challenge"] as String)
    }

    /**
     * A status of 2 means a phone check is needed; any other or missing status counts as signed
     * in. The session cookie is stored by fetch as the response arrives.
     */
    suspend fun passwordLogin(username: String, password: String, token: String, validate: String): PasswordLoginResult {
        val data = call("/x/passport-login/web/login", "username" to username, "password" to password, "token" to token, "validate" to validate, post = true)
        if ((data["status"] as Number?)?.toInt() != 2) return PasswordLoginResult(null)
        // For example, a url with ?tmp_token=a&request_id=b&source=c gives RiskCheck("a", "b",
        // "c", null). Missing parameters become empty strings, except phone.
        val url = (data["url"] as String).toHttpUrl()
        return PasswordLoginResult(
            RiskCheck(url.queryParameter("tmp_token").orEmpty(), url.queryParameter("request_id").orEmpty(), url.queryParameter("source").orEmpty(), url.queryParameter("phone")),
        )
    }

    /**
     * This goes through fetch and the typed adapter rather than call, so it checks the code
     * itself. Common entries come before the others.
     */
    suspend fun countries(): List<CountryInfo> {
        val response = moshi.adapter(CountryListResponse::class.java).fromJson(fetch("/x/passport-login/web/country"))!!
        if (response.code != 0) throw BiliApiException(response.code, response.message)
        return (response.data?.common.orEmpty() + response.data?.others.orEmpty()).map { CountryInfo(it.id, it.cname) }
    }

    /** Sends a sign-in code to the phone; returns the key the code goes back with. */
    suspend fun sendSms(countryId: Int, phone: String, token: String, validate: String): String =
        call("/x/passport-login/web/sms/send", "cid" to countryId.toString(), "tel" to phone, "token" to token, "validate" to validate, post = true)["captcha_key"] as String

    /**
     * Success leaves the SESSDATA cookie saved by fetch; a failure throws from call.
     */
    suspend fun smsLogin(countryId: Int, phone: String, code: String, captchaKey: String) {
        call("/x/passport-login/web/login/sms", "cid" to countryId.toString(), "tel" to phone, "code" to code, "captcha_key" to captchaKey, post = true)
    }

    suspend fun sendRiskSms(tmpCode: String, token: String, validate: String): String =
        call("/x/safecenter/common/sms/send", "tmp_code" to tmpCode, "token" to token, "validate" to validate, post = true)["captcha_key"] as String

    suspend fun verifyRisk(tmpCode: String, code: String, captchaKey: String) {
        call("/x/safecenter/login/tel/verify", "tmp_code" to tmpCode, "code" to code, "captcha_key" to captchaKey, post = true)
    }

    /**
     * Any failure of the server call is ignored, so the local session is cleared in every case.
     */
    suspend fun logout() {
        runCatching { call("/login/exit", post = true) }
        session.clear()
    }

    /** One page of the watch history, newest first, narrowed by [keyword] and a time range in epoch seconds. */
    suspend fun history(page: Int, size: Int, keyword: String, start: Long?, end: Long?): HistoryPage {
        // A null start becomes 0 and a null end becomes Long.MAX_VALUE, which leaves that side of
        // the range open.
        val data = call(
            "/x/web-interface/history/search", "pn" to page.toString(), "ps" to size.toString(), "keyword" to keyword,
            "add_time_start" to (start ?: 0L).toString(), "add_time_end" to (end ?: Long.MAX_VALUE).toString(),
        )
        val items = (data["list"] as List<Map<String, Any?>>).map {
            HistoryItem(
                it["title"] as String, it["cover"] as String?, it["bvid"] as String, it.long("oid"), it.long("cid"),
                it["author_name"] as String, it.long("author_mid"), it.long("view_at"), it.long("duration").toInt(),
            )
        }
        return HistoryPage(items, ((data["page"] as Map<String, Any?>)["total"] as Number).toInt())
    }

    /**
     * Throws when the key is missing or null, because the null cannot be cast to Number.
     */
    private fun Map<String, Any?>.long(key: String) = (this[key] as Number).toLong()

    /**
     * call decodes the body, lets envelopeField throw on a non-zero code, and returns data. A null
     * data becomes an empty map, so later reads fail on the missing key rather than here.
     */
    private suspend fun call(path: String, vararg params: Pair<String, String>, post: Boolean = false): Map<String, Any?> {
        return (anyAdapter.fromJson(fetch(path, *params, post = post)) as Map<String, Any?>).envelopeField() ?: emptyMap()
    }

    /**
     * Runs on Dispatchers.IO because execute blocks the thread. GET parameters go into the query
     * string, and POST parameters go into a form body.
     */
    private suspend fun fetch(path: String, vararg params: Pair<String, String>, post: Boolean = false): String = withContext(Dispatchers.IO) {
        val url = "$baseUrl$path".toHttpUrl().newBuilder()
        val request = if (post) {
            Request.Builder().url(url.build()).post(FormBody.Builder().apply { params.forEach { (k, v) -> add(k, v) } }.build())
        } else {
            Request.Builder().url(url.apply { params.forEach { (k, v) -> addQueryParameter(k, v) } }.build())
        }
        // A non-2xx status throws before the body is read, and use closes the response in both
        // cases.
        client.newCall(request.build()).execute().use { response ->
            if (!response.isSuccessful) throw java.io.IOException("HTTP ${response.code}")
            // The first SESSDATA cookie on any response is saved as its name=value part, so the
            // sign-in calls need no separate save step.
            response.headers("Set-Cookie").firstOrNull { it.startsWith("SESSDATA=") }?.let { session.save(it.substringBefore(';')) }
            response.body!!.string()
        }
    }
}
