/*
 * A parsed link, and the client of the video site's web API that makes one from the site's answers.
 */
package com.dorvinia.bilitools.data

import com.dorvinia.bilitools.data.model.AudioStream
import com.dorvinia.bilitools.data.model.MediaInfo
import com.dorvinia.bilitools.data.model.MediaItem
import com.dorvinia.bilitools.data.model.MediaItemMetadata
import com.dorvinia.bilitools.data.model.MediaNfo
import com.dorvinia.bilitools.data.model.MediaQueryOptions
import com.dorvinia.bilitools.data.model.MediaStat
import com.dorvinia.bilitools.data.model.MediaThumb
import com.dorvinia.bilitools.data.model.MediaType
import com.dorvinia.bilitools.data.model.MediaUpper
import com.dorvinia.bilitools.data.model.OpusDocument
import com.dorvinia.bilitools.data.model.StreamFormat
import com.dorvinia.bilitools.data.model.SubtitleInfo
import com.dorvinia.bilitools.data.model.VideoCodec
import com.dorvinia.bilitools.data.model.VideoPart
import com.dorvinia.bilitools.data.model.VideoStream
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/** A parsed link: the media, its items, and the item the link pointed at. */
data class ParsedMedia(val info: MediaInfo, val items: List<MediaItem>, val selectedIndex: Int = 0)

/** The video site's web API: media behind a link or id, uploaders, subtitles, summaries and play URLs. */
@Suppress("UNCHECKED_CAST")
class MediaRepository(private val client: OkHttpClient, private val baseUrl: String) {
    /**
     * Kotlin reflection lets the typed response classes below be read without generated adapters.
     */
    private val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
    /**
     * Reads JSON into maps, lists, strings, booleans and Doubles, which is why numbers are cast to
     * Number before conversion.
     */
    private val anyAdapter = moshi.adapter(Any::class.java)

    /** Media for a link or a bare id (BV…, av…, ep…, ss…, au…, cv…); a video link's p= picks its page. */
    suspend fun parse(input: String, options: MediaQueryOptions = MediaQueryOptions()): ParsedMedia {
        // Only the first "p=" in the query is used, so "…?p=3" gives page 3.
        val text = input.trim()
        // Without a p= parameter, page is null, and video opens the first page.
        val page = Regex("[?&]p=(\\d+)").find(text)?.groupValues?.get(1)?.toInt()
        // BV ids are checked first, so a link holding both a BV and an av id is read by its BV.
        Regex("BV[0-9A-Za-z]{10}").find(text)?.let { return video("bvid" to it.value, page, options) }
        // The prefix is matched case-insensitively and must begin a word. The first such match in
        // the text wins, and cv is the remaining case.
        Regex("(?i)\\b(av|ep|ss|au|cv)(\\d+)").find(text)?.let { match ->
            val id = match.groupValues[2]
            return when (match.groupValues[1].lowercase()) {
                "av" -> video("aid" to id, page, options)
                "ep" -> bangumi("ep_id" to id)
                "ss" -> bangumi("season_id" to id)
                "au" -> audio(id.toLong())
                else -> article(id.toLong())
            }
        }
        // Text with no recognised id is rejected here, before any request is made.
        throw IllegalArgumentException("No media id in \"$text\"")
    }

    /**
     * A missing follower field throws rather than giving 0.
     */
    suspend fun getUpperFollowerCount(mid: Long): Long =
        (get("/x/relation/stat", "vmid" to mid.toString())["follower"] as Number).toLong()

    /**
     * Looks up the page's subtitle tracks from the player endpoint.
     */
    suspend fun subtitles(aid: Long, cid: Long): List<SubtitleInfo> {
        val data = get("/x/player/wbi/v2", "aid" to aid.toString(), "cid" to cid.toString())
        // With no subtitle object or list, this returns an empty list.
        return ((data["subtitle"] as Map<String, Any?>?)?.get("subtitles") as List<Map<String, Any?>>?).orEmpty().map {
            SubtitleInfo(it["lan"] as String, it["lan_doc"] as String, it["subtitle_url"] as String)
        }
    }

    /** A subtitle's lines as (start in milliseconds, text). */
    suspend fun subtitleLines(subtitle: SubtitleInfo): List<Pair<Long, String>> {
        // The subtitle URL is absolute, so it is fetched directly rather than under baseUrl.
        val body = fetchJson(subtitle.url.toHttpUrl().toString())["body"] as List<Map<String, Any?>>
        // from is in seconds; for example, 1.25 becomes 1250 ms.
        return body.map { ((it["from"] as Number).toDouble() * 1000).toLong() to it["content"] as String }
    }

    /** The AI summary of a video page as Markdown, or null where there is none. */
    suspend fun aiSummary(item: MediaItem): String? {
        // A missing bvid is sent as an empty string.
        val data = get("/x/web-interface/view/conclusion/get", "bvid" to item.bvid.orEmpty(), "cid" to item.cid.toString())
        // A blank summary counts as none.
        return ((data["model_result"] as Map<String, Any?>?)?.get("summary") as String?)?.takeIf { it.isNotBlank() }
    }

    /** The streams of an item: DASH video and audio tracks, or a music track's audio alone. */
    suspend fun playUrl(item: MediaItem): Pair<List<VideoStream>, List<AudioStream>> {
        // A music track has no video. Its first CDN URL is the source and the rest are backups,
        // with id 0 and no bandwidth.
        if (item.type == MediaType.Music) {
            val data = get("/audio/music-service-c/web/url", "sid" to item.sid.toString())
            val urls = data["cdns"] as List<String>
            return emptyList<VideoStream>() to listOf(AudioStream(0, null, urls.first(), urls.drop(1)))
        }
        // Bangumi episodes are looked up by ep_id, and other videos by bvid and cid.
        val response = if (item.type == MediaType.Bangumi) {
            fetch("/pgc/player/web/playurl", "ep_id" to item.epid.toString())
        } else {
            fetch("/x/player/playurl", "bvid" to item.bvid.orEmpty(), "cid" to item.cid.toString(), "fnval" to "16")
        }.let { moshi.adapter(VideoPlayUrlResponse::class.java).fromJson(it)!! }
        // A non-zero code in the body fails the call, even when the HTTP status was a success.
        if (response.code != 0) throw BiliApiException(response.code, response.message)
        // data is used, or result when data is absent. Without DASH, two empty lists are returned,
        // and downloadMedia then fails for lack of a stream.
        val dash = (response.data ?: response.result)?.dash ?: return emptyList<VideoStream>() to emptyList()
        // Each URL comes from either of the two field spellings, or is empty when both are
        // missing.
        val videos = dash.video.orEmpty().map {
            VideoStream(
                id = it.id, format = StreamFormat.Dash, codec = codecOf(it.codecid), bandwidth = it.bandwidth,
                url = it.baseUrl ?: it.baseUrlAlt.orEmpty(), backupUrls = it.backupUrl ?: it.backupUrlAlt.orEmpty(),
                width = it.width, height = it.height,
            )
        }
        // Audio tracks take the same URL fallbacks as video.
        val audios = dash.audio.orEmpty().map {
            AudioStream(it.id, it.bandwidth, it.baseUrl ?: it.baseUrlAlt.orEmpty(), it.backupUrl ?: it.backupUrlAlt.orEmpty())
        }
        return videos to audios
    }

    /** A video page's danmaku as the site's XML. */
    suspend fun danmakuXml(cid: Long): String = fetch("/x/v1/dm/list.so", "oid" to cid.toString())

    /**
     * Fetches an article's title, content and image URLs by the item's cvid.
     */
    suspend fun article(item: MediaItem): OpusDocument {
        val data = get("/x/article/view", "id" to item.cvid.toString())
        return OpusDocument(data["title"] as String, data["content"] as String, data["image_urls"] as List<String>)
    }

    /**
     * Needs three requests: the view, the page list and nothing more unless a collection is asked
     * for later.
     */
    private suspend fun video(id: Pair<String, String>, page: Int?, options: MediaQueryOptions): ParsedMedia {
        val data = get("/x/web-interface/view", id)
        val bvid = data["bvid"] as String
        val aid = (data["aid"] as Number).toLong()
        val upper = upperOf(data["owner"] as Map<String, Any?>)
        // The page list comes from a separate endpoint, keyed by the bvid that the view returned.
        val pages = moshi.adapter(VideoPageListResponse::class.java).fromJson(fetch("/x/player/pagelist", "bvid" to bvid))!!.data.orEmpty()
        // Collection data is kept only when options ask for it; otherwise seasonId and
        // collectionTitle stay null.
        val season = (data["ugc_season"] as Map<String, Any?>?)?.takeIf { options.includeCollection }
        val stat = data["stat"] as Map<String, Any?>
        // Thumbs hold the cover, the avatar when one exists, and each page's first frame, keyed
        // "frame:" plus its cid.
        val info = MediaInfo(
            id = bvid,
            type = MediaType.Video,
            title = data["title"] as String,
            description = data["desc"] as String,
            coverUrl = data["pic"] as String,
            stat = MediaStat(stat.long("view"), stat.long("like"), stat.long("coin"), stat.long("favorite"), stat.long("danmaku")),
            nfo = MediaNfo(
                upper = upper,
                pubTime = (data["pubdate"] as Number).toLong(),
                category = VideoCategoryCatalog.legacyCategory((data["tid"] as Number?)?.toInt(), data["tname"] as String?),
                tags = (data["tags"] as List<String>?).orEmpty(),
                collectionTitle = season?.get("title") as String?,
            ),
            seasonId = season?.long("id"),
            thumbs = listOf(MediaThumb("cover", data["pic"] as String)) + listOfNotNull(upper.avatarUrl?.let { MediaThumb("avatar", it) }) +
                pages.mapNotNull { p -> p.firstFrame?.let { MediaThumb("frame:${p.cid}", it) } },
        )
        // Every item carries the same full list of parts.
        val parts = pages.map { VideoPart(it.cid, it.page, it.part.orEmpty(), it.duration) }
        // A page without its own title takes the video's title.
        val items = pages.mapIndexed { index, p ->
            MediaItem(
                type = MediaType.Video, index = index, title = p.part ?: info.title, url = "$baseUrl/video/$bvid?p=${p.page}",
                bvid = bvid, aid = aid, cid = p.cid, coverUrl = info.coverUrl, duration = p.duration, pubTime = info.nfo.pubTime,
                sourceMid = upper.mid, upper = upper, metadata = MediaItemMetadata(videoParts = parts),
            )
        }
        // A 1-based p becomes an index within range. For example, p=3 of 5 pages gives 2, p=9
        // gives 4, no p gives 0, and an empty list gives 0.
        return ParsedMedia(info, items, ((page ?: 1) - 1).coerceIn(0, (items.size - 1).coerceAtLeast(0)))
    }

    /**
     * One page of the episodes of a video's collection, each known by its listing until its own
     * details load, and whether more pages follow.
     */
    suspend fun collectionItems(info: MediaInfo, page: Int, pageSize: Int): Pair<List<MediaItem>, Boolean> {
        // Media without a collection has no episodes and no further pages.
        val seasonId = info.seasonId ?: return emptyList<MediaItem>() to false
        val data = get(
            "/x/polymer/web-space/seasons_archives_list", "mid" to info.nfo.upper?.mid.toString(), "season_id" to seasonId.toString(),
            "page_num" to page.toString(), "page_size" to pageSize.toString(),
        )
        // The listing is 1-based by page, so page 2 of size 30 starts at index 30.
        val first = (page - 1) * pageSize
        // Episodes are built from the listing alone, so each is marked as not yet complete.
        val archives = data["archives"] as List<Map<String, Any?>>
        // More pages follow while the items seen so far are fewer than the total. For example,
        // page 2 of size 30 reaching 60 against a total of 75 gives true.
        return archives.mapIndexed { index, episode ->
            MediaItem(
                type = MediaType.Video, index = first + index, title = episode["title"] as String,
                url = "$baseUrl/video/${episode["bvid"]}", bvid = episode["bvid"] as String, aid = episode.long("aid"),
                cid = episode.long("cid"), coverUrl = episode["pic"] as String?,
                metadata = MediaItemMetadata(presentationDetailsComplete = false),
            )
        } to (first + archives.size < (data["page"] as Map<String, Any?>).long("total"))
    }

    /**
     * The season data comes under "result" rather than "data".
     */
    private suspend fun bangumi(id: Pair<String, String>): ParsedMedia {
        val result = get("/pgc/view/web/season", id, field = "result")
        val seasonId = result.long("season_id")
        // Every episode becomes an item, in the order listed.
        val episodes = result["episodes"] as List<Map<String, Any?>>
        val info = MediaInfo(
            id = "ss$seasonId", type = MediaType.Bangumi, title = result["title"] as String,
            description = result["evaluate"] as String, coverUrl = result["cover"] as String,
            stat = (result["stat"] as Map<String, Any?>).let { MediaStat(it.long("views"), it.long("likes"), it.long("coins"), it.long("favorites"), it.long("danmakus")) },
            nfo = MediaNfo(upper = null), thumbs = listOf(MediaThumb("cover", result["cover"] as String)),
        )
        // Each title joins the episode's title and long_title with a space.
        val items = episodes.mapIndexed { index, episode ->
            MediaItem(
                type = MediaType.Bangumi, index = index, title = "${episode["title"]} ${episode["long_title"]}",
                url = "$baseUrl/bangumi/play/ep${episode.long("id")}", bvid = episode["bvid"] as String?,
                aid = episode.long("aid"), cid = episode.long("cid"), epid = episode.long("id"), ssid = seasonId,
                coverUrl = episode["cover"] as String?, duration = (episode["duration"] as Number?)?.toInt(),
            )
        }
        // For an episode link, the matching episode is selected. indexOfFirst gives -1 when none
        // matches, which becomes 0, and a season link always opens the first episode.
        val selected = id.takeIf { it.first == "ep_id" }?.let { (_, epid) -> items.indexOfFirst { it.epid.toString() == epid } } ?: 0
        return ParsedMedia(info, items, selected.coerceAtLeast(0))
    }

    /**
     * A music link gives one item; the uploader comes with no avatar.
     */
    private suspend fun audio(sid: Long): ParsedMedia {
        val data = get("/audio/music-service-c/web/song/info", "sid" to sid.toString())
        val upper = MediaUpper(data.long("uid"), data["uname"] as String, null)
        val info = MediaInfo(
            id = "au$sid", type = MediaType.Music, title = data["title"] as String, description = data["intro"] as String,
            coverUrl = data["cover"] as String, nfo = MediaNfo(upper, pubTime = data.long("passtime")),
            stat = (data["statistic"] as Map<String, Any?>).let { MediaStat(views = it.long("play"), coins = data.long("coin_num"), favorites = it.long("collect")) },
            thumbs = listOf(MediaThumb("cover", data["cover"] as String)),
        )
        // Plays from sid, which playUrl's music branch needs.
        return ParsedMedia(info, listOf(
            MediaItem(
                type = MediaType.Music, index = 0, title = info.title, url = "$baseUrl/audio/au$sid", sid = sid,
                coverUrl = info.coverUrl, duration = data.long("duration").toInt(), pubTime = info.nfo.pubTime,
                sourceMid = upper.mid, upper = upper,
            ),
        ))
    }

    /**
     * An article gives one item, with an empty description.
     */
    private suspend fun article(cvid: Long): ParsedMedia {
        val data = get("/x/article/view", "id" to cvid.toString())
        val upper = upperOf(data["author"] as Map<String, Any?>)
        val images = data["image_urls"] as List<String>
        // The cover is the first image, or an empty string when there is none, and each image
        // becomes a thumb keyed "image:" plus its index.
        val info = MediaInfo(
            id = "cv$cvid", type = MediaType.Opus, title = data["title"] as String, description = "",
            coverUrl = images.firstOrNull().orEmpty(), nfo = MediaNfo(upper, pubTime = data.long("publish_time")),
            stat = (data["stats"] as Map<String, Any?>).let { MediaStat(it.long("view"), it.long("like"), it.long("coin"), it.long("favorite")) },
            thumbs = images.mapIndexed { index, url -> MediaThumb("image:$index", url) },
        )
        return ParsedMedia(info, listOf(
            MediaItem(
                type = MediaType.Opus, index = 0, title = info.title, url = "$baseUrl/read/cv$cvid", cvid = cvid,
                pubTime = info.nfo.pubTime, sourceMid = upper.mid, upper = upper,
            ),
        ))
    }

    /**
     * Converts the owner map through VideoOwner's adapter; a null result throws.
     */
    private fun upperOf(owner: Map<String, Any?>): MediaUpper =
        moshi.adapter(VideoOwner::class.java).fromJsonValue(owner)!!.let { MediaUpper(it.mid, it.name, it.face) }

    /**
     * Any other id, or none, gives a null codec.
     */
    private fun codecOf(codecId: Int?): VideoCodec? = when (codecId) {
        7 -> VideoCodec.Avc
        12 -> VideoCodec.Hevc
        13 -> VideoCodec.Av1
        else -> null
    }

    /**
     * A missing or non-numeric value throws instead of defaulting.
     */
    private fun Map<String, Any?>.long(key: String) = (this[key] as Number).toLong()

    /** The envelope's [field] after checking its code. */
    private suspend fun get(path: String, vararg query: Pair<String, String>, field: String = "data"): Map<String, Any?> {
        // A null from envelopeField throws here, so every caller receives a non-null map.
        return (anyAdapter.fromJson(fetch(path, *query)) as Map<String, Any?>).envelopeField(field)!!
    }

    /**
     * Used for absolute URLs that lie outside baseUrl.
     */
    private suspend fun fetchJson(url: String): Map<String, Any?> = anyAdapter.fromJson(fetchUrl(url)) as Map<String, Any?>

    private suspend fun fetch(path: String, vararg query: Pair<String, String>): String {
        // HttpUrl's builder encodes each query value.
        val url = "$baseUrl$path".toHttpUrl().newBuilder().apply { query.forEach { (k, v) -> addQueryParameter(k, v) } }.build()
        return fetchUrl(url.toString())
    }

    /**
     * The response is read on the IO dispatcher, and use closes it whether it succeeds or fails.
     */
    private suspend fun fetchUrl(url: String): String = withContext(Dispatchers.IO) {
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw java.io.IOException("HTTP ${response.code}")
            // The whole body is read into memory as one string.
            response.body!!.string()
        }
    }
}
