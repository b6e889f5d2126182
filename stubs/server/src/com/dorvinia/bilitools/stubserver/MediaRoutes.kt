/*
 * The video site's part of the stub server: its web API (the envelope {code, message, data} or,
 * for bangumi, {code, message, result}), subtitle bodies, the media CDN and images, all computed
 * from stubs/server/data/media.json and the request. Media bytes come from two hosts of this
 * machine (127.0.0.1 and localhost) so a download has a backup source; for the pages listed as
 * unreliableCids the first host fails. Byte ranges are served for resumed downloads. A season with
 * "generated": N holds N short videos made from a pattern here, enough for a collection of pages.
 */
package com.dorvinia.bilitools.stubserver

import com.sun.net.httpserver.HttpExchange
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream

@Suppress("UNCHECKED_CAST")
internal fun StubServer.mediaRoutes(data: File) {
    fun db() = json.fromJson(File(data, "media.json").readText()) as Map<String, Any?>
    fun list(key: String) = db()[key] as List<Map<String, Any?>>
    fun Map<String, Any?>.long(key: String) = (this[key] as Number).toLong()
    fun HttpExchange.query(): Map<String, String> = requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
        .associate { it.substringBefore('=') to java.net.URLDecoder.decode(it.substringAfter('='), "UTF-8") }
    fun ok(exchange: HttpExchange, data: Any?, field: String = "data") =
        sendJson(exchange, 200, mapOf("code" to 0, "message" to "0", field to data))
    fun missing(exchange: HttpExchange) = sendJson(exchange, 200, mapOf("code" to -404, "message" to "Nothing found"))
    fun upper(mid: Long) = list("uppers").first { it.long("mid") == mid }
    fun owner(mid: Long) = upper(mid).let { mapOf("mid" to mid, "name" to it["name"], "face" to baseUrl + it["face"]) }
    fun videos() = list("videos") + list("seasons").flatMap { season ->
        val id = season.long("id")
        (1..((season["generated"] as Number?)?.toInt() ?: 0)).map { n ->
            val aid = id * 1000 + n
            mapOf(
                "bvid" to "BV1Sqx$id%02d".format(n), "aid" to aid, "title" to "${season["title"]} #$n", "desc" to "Sketch $n of the season.",
                "pubdate" to 1_710_000_000L + n * 86_400L, "tid" to season["tid"], "tname" to season["tname"], "owner" to season["owner"],
                "stat" to mapOf("view" to n * 100, "like" to n * 10, "coin" to n, "favorite" to n * 2, "danmaku" to n), "tags" to emptyList<String>(),
                "season" to id, "pages" to listOf(mapOf("cid" to aid * 10, "part" to "Sketch $n", "duration" to 60 + n)),
            )
        }
    }
    fun video(query: Map<String, String>) = videos().firstOrNull {
        it["bvid"] == query["bvid"] || query["aid"]?.toLongOrNull() == it.long("aid")
    }
    fun pages(video: Map<String, Any?>) = (video["pages"] as List<Map<String, Any?>>).mapIndexed { index, page ->
        mapOf(
            "cid" to page.long("cid"), "page" to index + 1, "part" to page["part"], "duration" to page.long("duration"),
            "ctime" to video.long("pubdate"), "dimension" to mapOf("width" to 1920, "height" to 1080, "rotate" to 0),
            "first_frame" to "$baseUrl/bfs/img/frame-${page.long("cid")}.png",
        )
    }
    fun allPages() = videos().flatMap { video -> (video["pages"] as List<Map<String, Any?>>).map { video to it } } +
        list("bangumi").flatMap { season -> (season["episodes"] as List<Map<String, Any?>>).map { season to it } }
    fun dash(cid: Long) = mapOf(
        "video" to list("qualities").flatMap { quality ->
            list("codecs").map { codec ->
                val path = "/cdn/v/$cid/${quality.long("id")}-${codec.long("id")}.m4s"
                mapOf(
                    "id" to quality.long("id"), "codecid" to codec.long("id"), "bandwidth" to quality.long("id") * 10_000,
                    "width" to quality["width"], "height" to quality["height"], "frameRate" to "30",
                    "baseUrl" to baseUrl + path, "backupUrl" to listOf(baseUrl.replace("127.0.0.1", "localhost") + path),
                )
            }
        },
        "audio" to list("audioQualities").map { audio ->
            val path = "/cdn/a/$cid/${audio.long("id")}.m4s"
            mapOf(
                "id" to audio.long("id"), "bandwidth" to audio.long("bandwidth"),
                "baseUrl" to baseUrl + path, "backupUrl" to listOf(baseUrl.replace("127.0.0.1", "localhost") + path),
            )
        },
    )
    fun playUrl(cid: Long) = mapOf(
        "quality" to list("qualities").first().long("id"),
        "accept_quality" to list("qualities").map { it.long("id") },
        "accept_description" to list("qualities").map { it["desc"] },
        "accept_format" to "mp4",
        "dash" to dash(cid),
    )

    route("/x/web-interface/view") { exchange, _ ->
        val video = video(exchange.query()) ?: return@route missing(exchange)
        val season = list("seasons").firstOrNull { it.long("id") == (video["season"] as Number?)?.toLong() }
        ok(exchange, mapOf(
            "bvid" to video["bvid"], "aid" to video.long("aid"), "title" to video["title"], "desc" to video["desc"],
            "pic" to "$baseUrl/bfs/img/cover-${video["bvid"]}.png", "pubdate" to video.long("pubdate"),
            "tid" to video.long("tid"), "tname" to video["tname"], "owner" to owner(video.long("owner")),
            "stat" to video["stat"], "tags" to video["tags"], "pages" to pages(video),
            "ugc_season" to season?.let { mapOf("id" to it.long("id"), "title" to it["title"]) },
        ))
    }
    route("/x/polymer/web-space/seasons_archives_list") { exchange, _ ->
        val query = exchange.query()
        val episodes = videos().filter { (it["season"] as Number?)?.toLong() == query["season_id"]?.toLongOrNull() }
        if (episodes.isEmpty()) return@route missing(exchange)
        val size = query["page_size"]?.toIntOrNull() ?: 20
        val number = query["page_num"]?.toIntOrNull() ?: 1
        ok(exchange, mapOf(
            "archives" to episodes.drop((number - 1) * size).take(size).map { episode ->
                mapOf("bvid" to episode["bvid"], "aid" to episode.long("aid"), "cid" to pages(episode).first()["cid"], "title" to episode["title"],
                    "pic" to "$baseUrl/bfs/img/cover-${episode["bvid"]}.png")
            },
            "page" to mapOf("page_num" to number, "page_size" to size, "total" to episodes.size),
        ))
    }
    route("/x/player/pagelist") { exchange, _ ->
        val video = video(exchange.query()) ?: return@route missing(exchange)
        ok(exchange, pages(video))
    }
    route("/x/relation/stat") { exchange, _ ->
        val mid = exchange.query()["vmid"]?.toLongOrNull()
        val upper = list("uppers").firstOrNull { it.long("mid") == mid } ?: return@route missing(exchange)
        ok(exchange, mapOf("mid" to mid, "follower" to upper.long("follower")))
    }
    route("/x/player/wbi/v2") { exchange, _ ->
        val cid = exchange.query()["cid"]?.toLongOrNull()
        if (allPages().none { (_, page) -> page.long("cid") == cid }) return@route missing(exchange)
        ok(exchange, mapOf("subtitle" to mapOf("subtitles" to list("subtitleLanguages").map {
            mapOf("lan" to it["lan"], "lan_doc" to it["lan_doc"], "subtitle_url" to "$baseUrl/bfs/subtitle/$cid-${it["lan"]}.json")
        })))
    }
    route("/bfs/subtitle/(\\d+)-([^.]+)\\.json") { exchange, match ->
        val cid = match.groupValues[1].toLong()
        val (_, page) = allPages().firstOrNull { (_, page) -> page.long("cid") == cid } ?: return@route notFound(exchange)
        val title = page["part"] ?: page["long_title"]
        sendJson(exchange, 200, mapOf("body" to (0 until 3).map { line ->
            mapOf("from" to line * 2.5, "to" to line * 2.5 + 2, "content" to "[${match.groupValues[2]}] $title ${line + 1}")
        }))
    }
    route("/x/web-interface/view/conclusion/get") { exchange, _ ->
        val video = video(exchange.query()) ?: return@route missing(exchange)
        ok(exchange, mapOf("model_result" to mapOf("summary" to video["summary"].orEmptyString())))
    }
    route("/x/player/playurl") { exchange, _ ->
        val cid = exchange.query()["cid"]?.toLongOrNull()
        if (allPages().none { (_, page) -> page.long("cid") == cid }) return@route missing(exchange)
        ok(exchange, playUrl(cid!!))
    }
    route("/pgc/view/web/season") { exchange, _ ->
        val query = exchange.query()
        val season = list("bangumi").firstOrNull { season ->
            query["season_id"]?.toLongOrNull() == season.long("season_id") ||
                (season["episodes"] as List<Map<String, Any?>>).any { query["ep_id"]?.toLongOrNull() == it.long("ep_id") }
        } ?: return@route missing(exchange)
        ok(exchange, mapOf(
            "season_id" to season.long("season_id"), "title" to season["title"], "evaluate" to season["evaluate"],
            "cover" to "$baseUrl/bfs/img/season-${season.long("season_id")}.png", "stat" to season["stat"],
            "episodes" to (season["episodes"] as List<Map<String, Any?>>).map { it + ("id" to it.long("ep_id")) + ("cover" to "$baseUrl/bfs/img/ep-${it.long("ep_id")}.png") },
        ), field = "result")
    }
    route("/pgc/player/web/playurl") { exchange, _ ->
        val epid = exchange.query()["ep_id"]?.toLongOrNull()
        val episode = list("bangumi").flatMap { it["episodes"] as List<Map<String, Any?>> }.firstOrNull { it.long("ep_id") == epid }
            ?: return@route missing(exchange)
        ok(exchange, playUrl(episode.long("cid")), field = "result")
    }
    route("/audio/music-service-c/web/song/info") { exchange, _ ->
        val audio = list("audios").firstOrNull { it.long("sid") == exchange.query()["sid"]?.toLongOrNull() } ?: return@route missing(exchange)
        ok(exchange, audio + mapOf("id" to audio.long("sid"), "cover" to "$baseUrl/bfs/img/audio-${audio.long("sid")}.png",
            "uname" to upper(audio.long("uid"))["name"]))
    }
    route("/audio/music-service-c/web/url") { exchange, _ ->
        val audio = list("audios").firstOrNull { it.long("sid") == exchange.query()["sid"]?.toLongOrNull() } ?: return@route missing(exchange)
        val path = "/cdn/m/${audio.long("sid")}.m4a"
        ok(exchange, mapOf("sid" to audio.long("sid"), "size" to mediaSize(path), "cdns" to listOf(baseUrl + path, baseUrl.replace("127.0.0.1", "localhost") + path)))
    }
    route("/x/article/view") { exchange, _ ->
        val article = list("articles").firstOrNull { it.long("cvid") == exchange.query()["id"]?.toLongOrNull() } ?: return@route missing(exchange)
        ok(exchange, mapOf(
            "id" to article.long("cvid"), "title" to article["title"], "author" to owner(article.long("author")),
            "publish_time" to article.long("publish_time"), "content" to article["content"], "stats" to article["stats"],
            "image_urls" to (article["images"] as List<String>).map { baseUrl + it },
        ))
    }
    route("/x/v1/dm/list.so") { exchange, _ ->
        val cid = exchange.query()["oid"]?.toLongOrNull()
        val (_, page) = allPages().firstOrNull { (_, page) -> page.long("cid") == cid } ?: return@route notFound(exchange)
        val title = page["part"] ?: page["long_title"]
        val body = (1..3).joinToString("") { """<d p="${it * 1.5},1,25,16777215">$title $it</d>""" }
        send(exchange, 200, "text/xml; charset=utf-8", """<?xml version="1.0" encoding="UTF-8"?><i><chatid>$cid</chatid>$body</i>""".toByteArray())
    }
    // In this stub the CDN route answers with bytes generated from the path, with a size from
    // mediaSize, instead of media streams, so a downloaded file holds no playable video or audio.
    route("/cdn/.+") { exchange, _ ->
        val path = exchange.requestURI.path
        val cid = Regex("/cdn/[av]/(\\d+)/").find(path)?.groupValues?.get(1)?.toLong()
        val unreliable = (db()["unreliableCids"] as List<Number>).map { it.toLong() }
        if (cid in unreliable && exchange.requestHeaders.getFirst("Host").orEmpty().startsWith("127.0.0.1")) {
            return@route sendJson(exchange, 503, mapOf("message" to "Source unavailable"))
        }
        val bytes = StubServer.generatedBytes(path, mediaSize(path))
        // Only the start of the Range header is read, so bytes=100-199 gets everything from 100 to
        // the end with 206, where an HTTP server that follows the range standard stops at 199. A
        // start past the end gets the full body with 200 rather than 416.
        val from = exchange.requestHeaders.getFirst("Range")?.let { Regex("bytes=(\\d+)-").find(it)?.groupValues?.get(1)?.toInt() }
        if (from != null && from < bytes.size) {
            exchange.responseHeaders.add("Content-Range", "bytes $from-${bytes.size - 1}/${bytes.size}")
            send(exchange, 206, "application/octet-stream", bytes.copyOfRange(from, bytes.size))
        } else {
            send(exchange, 200, "application/octet-stream", bytes)
        }
    }
    route("/bfs/img/(.+)\\.png") { exchange, match -> send(exchange, 200, "image/png", solidPng(match.groupValues[1])) }
}

private fun Any?.orEmptyString() = (this as String?).orEmpty()

/** The size of the bytes at a CDN path: a few kilobytes, fixed by the path. */
internal fun mediaSize(path: String): Int = 4_096 + Math.floorMod(path.hashCode(), 8_192)

/** A 16×16 PNG of one colour picked from [seed]. */
private fun solidPng(seed: String): ByteArray {
    val rgb = seed.hashCode()
    val row = ByteArray(1 + 16 * 3) { if (it == 0) 0 else (rgb shr (8 * (2 - (it - 1) % 3))).toByte() }
    val raw = ByteArray(row.size * 16).also { out -> repeat(16) { row.copyInto(out, it * row.size) } }
    fun chunk(type: String, body: ByteArray): ByteArray {
        val typed = type.toByteArray() + body
        val crc = CRC32().apply { update(typed) }.value
        return int(body.size) + typed + int(crc.toInt())
    }
    val header = int(16) + int(16) + byteArrayOf(8, 2, 0, 0, 0)
    val compressed = ByteArrayOutputStream().also { out -> DeflaterOutputStream(out).use { it.write(raw) } }.toByteArray()
    return byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10) + chunk("IHDR", header) + chunk("IDAT", compressed) + chunk("IEND", ByteArray(0))
}

private fun int(value: Int) = byteArrayOf((value ushr 24).toByte(), (value ushr 16).toByte(), (value ushr 8).toByte(), value.toByte())
