/*
 * The sign-in part of the stub server: a plain stand-in for the site's sign-in service, so the
 * app's login code can run. A QR key is confirmed on its third poll, after a scan step; the one
 * account of media.json's "account" signs in with its password once a captcha (always passed)
 * was asked for, its "risky" name goes through a phone check, and its phone takes its code. A
 * session cookie then makes /x/web-interface/nav and the watch history answer for that account.
 */
package com.dorvinia.bilitools.stubserver

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.net.URLDecoder
import java.util.UUID

/**
 * Serves the sign-in, navigation and watch-history calls from in-memory collections plus
 * media.json, which is reread on every request. Edits to that file take effect without a restart,
 * while QR keys, tokens and sessions are lost when the server stops.
 */
@Suppress("UNCHECKED_CAST")
internal fun StubServer.signInRoutes(data: File) {
    val qrPolls = mutableMapOf<String, Int>()
    val captchas = mutableSetOf<String>()
    val riskCodes = mutableSetOf<String>()
    val sessions = mutableSetOf<String>()
    fun db() = json.fromJson(File(data, "media.json").readText()) as Map<String, Any?>
    fun account() = db()["account"] as Map<String, Any?>
    fun HttpExchange.params(): Map<String, String> =
        (requestURI.rawQuery.orEmpty() + "&" + requestBody.readBytes().decodeToString()).split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
    fun ok(exchange: HttpExchange, data: Any?) = sendJson(exchange, 200, mapOf("code" to 0, "message" to "0", "data" to data))
    fun fail(exchange: HttpExchange, code: Int, message: String) = sendJson(exchange, 200, mapOf("code" to code, "message" to message))
    fun signIn(exchange: HttpExchange, data: Map<String, Any?> = emptyMap()) {
        val session = UUID.randomUUID().toString()
        sessions += session
        // Only SESSDATA is set here, with no expiry, domain or HttpOnly flag. The site's sign-in
        // also sets further cookies such as bili_jct and DedeUserID.
        exchange.responseHeaders.add("Set-Cookie", "SESSDATA=$session; Path=/")
        ok(exchange, data + ("url" to "$baseUrl/"))
    }
    fun captchaPassed(params: Map<String, String>) = params["token"] in captchas && params["validate"] == "ok"

    sessionOf = { exchange ->
        exchange.requestHeaders.getFirst("Cookie").orEmpty().split(';').map { it.trim() }
            .firstOrNull { it.startsWith("SESSDATA=") }?.substringAfter('=')?.takeIf { it in sessions }
    }
    route("/x/passport-login/web/qrcode/generate") { exchange, _ ->
        val key = UUID.randomUUID().toString().replace("-", "")
        qrPolls[key] = 0
        ok(exchange, mapOf("url" to "$baseUrl/qr/login?qrcode_key=$key", "qrcode_key" to key))
    }
    route("/x/passport-login/web/qrcode/poll") { exchange, _ ->
        val key = exchange.params()["qrcode_key"]
        // Only a key this server never issued, or one already confirmed, gets 86038 here. The
        // site's QR keys also expire after a few minutes; in this stub they never expire by time.
        val polls = qrPolls[key]?.plus(1) ?: return@route ok(exchange, mapOf("code" to 86038, "message" to "QR code expired"))
        qrPolls[key!!] = polls
        when (polls) {
            1 -> ok(exchange, mapOf("code" to 86101, "message" to "Not scanned"))
            2 -> ok(exchange, mapOf("code" to 86090, "message" to "Scanned, waiting for confirmation"))
            else -> {
                qrPolls.remove(key)
                signIn(exchange, mapOf("code" to 0, "message" to ""))
            }
        }
    }
    route("/x/passport-login/captcha") { exchange, _ ->
        val token = UUID.randomUUID().toString()
        captchas += token
        ok(exchange, mapOf("token" to token, "geetest" to mapOf("gt" to "stub", "challenge" to token.reversed())))
    }
    route("/x/passport-login/web/login") { exchange, _ ->
        val params = exchange.params()
        val account = account()
        when {
            !captchaPassed(params) -> fail(exchange, -105, "Captcha required")
            params["password"] != account["password"] -> fail(exchange, -629, "Wrong account or password")
            params["username"] == account["username"] -> signIn(exchange, mapOf("status" to 0))
            params["username"] == account["riskyUsername"] -> {
                val tmpCode = UUID.randomUUID().toString()
                riskCodes += tmpCode
                ok(exchange, mapOf("status" to 2, "url" to "$baseUrl/risk?tmp_token=$tmpCode&request_id=${tmpCode.take(8)}&source=risk&phone=${account["phone"]}"))
            }
            else -> fail(exchange, -629, "Wrong account or password")
        }
    }
    route("/x/passport-login/web/country") { exchange, _ -> ok(exchange, db()["countries"]) }
    route("/x/passport-login/web/sms/send") { exchange, _ ->
        val params = exchange.params()
        if (!captchaPassed(params)) return@route fail(exchange, -105, "Captcha required")
        ok(exchange, mapOf("captcha_key" to "sms-${params["tel"]}"))
    }
    route("/x/passport-login/web/login/sms") { exchange, _ ->
        val params = exchange.params()
        val account = account()
        if (params["tel"] == account["phone"] && params["code"] == account["smsCode"] && params["captcha_key"] == "sms-${params["tel"]}") {
            signIn(exchange)
        } else {
            fail(exchange, 1006, "Wrong code")
        }
    }
    route("/x/safecenter/common/sms/send") { exchange, _ ->
        val params = exchange.params()
        if (params["tmp_code"] !in riskCodes || !captchaPassed(params)) return@route fail(exchange, -105, "Captcha required")
        ok(exchange, mapOf("captcha_key" to "risk-${params["tmp_code"]}"))
    }
    route("/x/safecenter/login/tel/verify") { exchange, _ ->
        val params = exchange.params()
        if (params["tmp_code"] in riskCodes && params["code"] == account()["smsCode"] && params["captcha_key"] == "risk-${params["tmp_code"]}") {
            riskCodes -= params["tmp_code"]!!
            signIn(exchange)
        } else {
            fail(exchange, 1006, "Wrong code")
        }
    }
    route("/x/web-interface/nav") { exchange, _ ->
        if (sessionOf(exchange) == null) return@route sendJson(exchange, 200, mapOf("code" to -101, "message" to "Not logged in", "data" to mapOf("isLogin" to false)))
        val account = account()
        ok(exchange, mapOf(
            "isLogin" to true, "mid" to account["mid"], "uname" to account["name"], "face" to baseUrl + account["face"],
            "level_info" to mapOf("current_level" to account["level"]), "money" to account["coins"], "follower" to account["follower"],
        ))
    }
    route("/x/web-interface/history/search") { exchange, _ ->
        if (sessionOf(exchange) == null) return@route fail(exchange, -101, "Not logged in")
        val params = exchange.params()
        val db = db()
        val videos = db["videos"] as List<Map<String, Any?>>
        val now = System.currentTimeMillis() / 1000
        val start = params["add_time_start"]?.toLongOrNull() ?: 0L
        val end = params["add_time_end"]?.toLongOrNull() ?: Long.MAX_VALUE
        val keyword = params["keyword"].orEmpty()
        val entries = (db["history"] as List<Map<String, Any?>>).map { entry ->
            val video = videos.first { it["bvid"] == entry["bvid"] }
            val owner = (db["uppers"] as List<Map<String, Any?>>).first { (it["mid"] as Number) == video["owner"] as Number }
            val page = (video["pages"] as List<Map<String, Any?>>).first()
            mapOf(
                "title" to video["title"], "cover" to "$baseUrl/bfs/img/cover-${video["bvid"]}.png", "bvid" to video["bvid"],
                "oid" to video["aid"], "cid" to page["cid"], "author_name" to owner["name"], "author_mid" to owner["mid"],
                "view_at" to now - (entry["hoursAgo"] as Number).toLong() * 3600, "duration" to page["duration"],
            )
        }.filter { (it["view_at"] as Long) in start..end && (it["title"] as String).contains(keyword, ignoreCase = true) }
        val size = params["ps"]?.toIntOrNull() ?: 20
        val number = params["pn"]?.toIntOrNull() ?: 1
        ok(exchange, mapOf("list" to entries.drop((number - 1) * size).take(size), "page" to mapOf("pn" to number, "total" to entries.size)))
    }
    route("/login/exit") { exchange, _ ->
        sessionOf(exchange)?.let { sessions -= it }
        ok(exchange, null)
    }
}
