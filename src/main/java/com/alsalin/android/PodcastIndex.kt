/*
 * Searches a podcast directory and turns a show's RSS, RDF or Atom feed into playable SongInfo
 * episodes. search maps JSON results to Show records; episodes fetches the chosen feed and passes
 * its stream and final URL to parseFeed, which reads each item through readEpisode. Both network
 * calls run on the IO dispatcher and report failures as IOException.
 */
package com.alsalin.android

import com.alsalin.core.model.DownloadUrlStatus
import com.alsalin.core.model.SongInfo
import com.alsalin.core.net.HttpClient
import java.io.IOException
import java.io.InputStream
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

/**
 * Устный ли это контент — аудиокнига или подкаст.
 */
fun SongInfo.isSpokenAudio(): Boolean =
    source == "InternetArchiveAudiobooks" || source == "PodcastIndex"
/**
 * Lets the extension also be called as a plain function taking the song.
 */
@JvmName("isSpokenAudioOf") internal fun isSpokenAudio(song: SongInfo) = song.isSpokenAudio()

object PodcastIndex {
    // Equals the value isSpokenAudio checks, so every episode built here counts as spoken audio.
    const val SOURCE = "PodcastIndex"
    @Serializable
    data class Show(val title:String,val author:String?,val feedUrl:String,val artwork:String?):java.io.Serializable
    // Redirects are followed, and episodes resolves relative media links against the final URL.
    private val http=HttpClient(retries=1,timeoutSeconds=15L,followRedirects=true)
    suspend fun search(term:String)=withContext(Dispatchers.IO){
        val url="https://api.podcastindex.org/search".toHttpUrl().newBuilder().addQueryParameter("term",term).build()
        val response=http.get(url.toString(),headers=mapOf("User-Agent" to "XXW Music"))?: throw IOException("Podcast search unavailable")
        response.use{response->val body=response.body ?: throw IOException("Empty podcast search response")
            // A non-object body or missing results array throws; entries failing toShow are
            // dropped and repeated feed URLs keep the first.
            val payload=Json.parseToJsonElement(body.string()) as? JsonObject?: throw IOException("Invalid podcast search response")
            ((payload["results"] as? JsonArray)?.asSequence()?.mapNotNull { (it as? JsonObject)?.toShow() }?.distinctBy { it.feedUrl }?.toList()?: throw IOException("Missing podcast results"))}
    }
    suspend fun episodes(show:Show)=withContext(Dispatchers.IO){
        val r=http.get(show.feedUrl)?: throw IOException("Podcast feed unavailable")
        // Uses the response's request URL, so relative links resolve against where the feed
        // actually came from.
        r.use{ val body=it.body ?: throw IOException("Empty podcast feed"); parseFeed(show, it.request.url.toString(), body.byteStream()) }
    }
    internal fun parseFeed(show: Show, feedUrl: String, input: InputStream): List<SongInfo> = XmlPullParserFactory.newInstance().also { it.isNamespaceAware=true }.newPullParser().run {
        // DOCTYPE processing must stay off so feeds cannot pull in external entities
        check(!getFeature(XmlPullParser.FEATURE_PROCESS_DOCDECL))
        setInput(input,null ); val out=ArrayList<SongInfo>(); val seen=HashSet<String>(); val root=feedUrl.toHttpUrl()
        // Moves to the first start tag and rejects any root other than rss, RDF or feed.
        var event=nextTag(); if(name !in setOf("rss","RDF","feed")) throw IOException("Invalid podcast feed")
        // Items without media are dropped, and a download URL already added is skipped.
        while(event!=XmlPullParser.END_DOCUMENT){ if(event==XmlPullParser.START_TAG && name in setOf("item","entry")) readEpisode(show,root)?.takeIf{ seen.add(it.downloadUrl.orEmpty()) }?.let(out::add); event=next() }
        out
    }
    private fun XmlPullParser.readEpisode(show: Show, root: HttpUrl): SongInfo? {
        // The item's depth limits reading to direct children and ends the loop at its own end tag.
        val start=this.depth; var title:String?=null; var duration=0L; var media:HttpUrl?=null; var size=0L
        while(true){ val event=next(); if(event==XmlPullParser.END_DOCUMENT || event==XmlPullParser.END_TAG && this.depth==start) break
            if(event!=XmlPullParser.START_TAG || this.depth!=start+1) continue
            // Only the first accepted link or enclosure counts, an Atom link only with
            // rel="enclosure"; duration "1:02:03" folds to 3723 seconds.
            when(name){"title"->title=readElementText()
                "link","enclosure"->if(media==null && (name!="link" || attribute("rel")=="enclosure")){val value=attribute("url") ?: attribute("href") ?: continue
                    // Relative URLs resolve against the feed URL, and MIME parameters after ';'
                    // are ignored.
                    val m=root.resolve(value) ?: continue; val type=attribute("type").orEmpty().lowercase(Locale.ROOT).substringBefore(';')
                    val ext=m.pathSegments.last().substringAfterLast('.',"").lowercase(Locale.ROOT)
                    // Non-audio types are accepted only when generic and the file extension looks like audio
                    if(!type.startsWith("audio/") && (type !in setOf("","application/octet-stream","application/ogg") || ext !in setOf("mp3","m4a","aac","ogg","opus","flac","wav","mp4"))) continue
                    media=m; size=attribute("length")?.toLongOrNull()?.coerceAtLeast(0)?:0L}
                "duration"->duration=readElementText().split(':').fold(0L){a,p->a*60+(p.toDoubleOrNull()?.toLong()?:0L)}.coerceAtLeast(0)}
        }
        // No accepted media URL means no episode.
        val url=media ?: return null
        return SongInfo(
            source=SOURCE,
            songName=title?.takeIf{it.isNotEmpty()}?:"Выпуск",
            singers=show.author ?: show.title,
            album=show.title,
            ext=url.pathSegments.last().substringAfterLast('.',"").takeIf{it.length in 2..5},
            fileSizeBytes=size,
            durationSeconds=duration,
            duration=SongInfo.formatDuration(duration),
            coverUrl=show.artwork,
            downloadUrl=url.toString(),
            downloadUrlStatus=DownloadUrlStatus(true, finalUrl=url.toString()),
            identifier=url.toString()
        )
    }
    // A result needs a parseable feedUrl and a non-blank collectionName, or it is skipped.
    private fun JsonElement.toShow():Show?{val o=this as?JsonObject ?:return null; val rawUrl=o.field("feedUrl") ?:return null; val url=rawUrl.toHttpUrlOrNull() ?:return null
        return Show(o.field("collectionName")?:return null,o.field("artistName"),url.toString(),o.field("artworkUrl600")?:o.field("artworkUrl100"))}
    private fun XmlPullParser.attribute(name:String)=getAttributeValue(null,name)
    // Collects all text up to the element's own end tag, nested children included, then trims it.
    private fun XmlPullParser.readElementText():String{val d=depth; val builder=StringBuilder(); while(true){when(next()){XmlPullParser.TEXT->builder.append(text); XmlPullParser.END_TAG->if(depth==d)return builder.toString().trim(); XmlPullParser.END_DOCUMENT->return builder.toString().trim()}}}
    // Missing, non-primitive, null or blank values all give null.
    private fun JsonObject.field(name:String)=(this[name] as? JsonPrimitive)?.contentOrNull?.trim()?.takeIf{it.isNotEmpty()}
}
