/*
 * Keeps a song catalog in a local database up to date from a mirror server and answers the UI's
 * searches, browse lists and media lookups from it. Connection-dependent parts (routes,
 * downloader, resolvers, the direct-connection flag) live in one Wiring object that is swapped
 * whole when the connection changes. Every method reads that object into a local first, so a
 * running call keeps the wiring it started with. Schema creation runs once at startup, and every
 * database call waits for it first. Two background loops run independently: a catalog resync every
 * 3 hours and an allowed-song list check every 10 minutes.
 */
package com.pelsatia.caroke.catalog

import android.graphics.Bitmap
import android.util.Base64
import com.pelsatia.caroke.R
import com.pelsatia.caroke.player.SpeedMeter
import com.pelsatia.caroke.ui.ReportUi
import com.pelsatia.caroke.zh.ZhConverter
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.logging.Logger
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** 雲端（或內建）曲目目錄的 façade：對 UI 提供搜尋、同步進度與媒體解析。 */
class CatalogRepository(
    db: SqlDatabase,
    zh: ZhConverter,
    connection: ConnectionConfig,
    /** 同步下載用的工作目錄。 */
    private val workDir: File,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
    private val io: CoroutineDispatcher = Dispatchers.IO,
) {
    /**
     * One initials table, loaded once and shared by both stores below.
     */
    private val pinyin = PinyinInitials.fromClasspath()

    /**
     * Song index: search, counts, the allowed-song list, meta values and added-song tracking.
     */
    private val store: SongStore = SongStore(db, zh, pinyin)
    /**
     * Category browsing over the same database, converter and initials table as store.
     */
    private val browse = BrowseStore(db, zh, pinyin)
    /**
     * Started at construction; every path that touches store or browse joins this job before its
     * first query.
     */
    private val storeReady = scope.launch { store.createSchema() }

    /**
     * Volatile because reconfigure replaces it on the caller's thread while coroutines on io read
     * it; readers copy it into a local before use.
     */
    @Volatile private var wiring = Wiring(connection)
    private var syncJob: Job? = null

    // 頂層狀態直接委派到當前接線。
    val nasRoute: NasRoute? get() = wiring.nasRoute
    val mirrorRoute: MirrorRoute? get() = wiring.mirrorRoute
    val singerImages: SingerImages get() = wiring.singerImages

    private val _syncState = MutableStateFlow<SyncState>(SyncState.Idle)
    val syncState: StateFlow<SyncState> = _syncState.asStateFlow()

    /** **可點的**曲數：有可用曲目清單時為其數量，否則＝全量。
     *  null＝尚無資料。 */
    private val _songCount = MutableStateFlow<Int?>(null)
    val songCount: StateFlow<Int?> = _songCount.asStateFlow()

    /**
     * 目錄「內容」版本：同步取得新目錄或可點清單變動時遞增。
     */
    private val _catalogRevision = MutableStateFlow(0)
    val catalogRevision: StateFlow<Int> = _catalogRevision.asStateFlow()

    private val _addedUnseen = MutableStateFlow(0)

    /** 尚未檢視過的「新增歌曲」數。 */
    val addedUnseen: StateFlow<Int> = _addedUnseen.asStateFlow()

    /**
     * With one extra buffer slot, tryEmit from the sync coroutine does not suspend; with no
     * replay, a count emitted while nobody collects is lost.
     */
    private val _addedNews = MutableSharedFlow<Int>(extraBufferCapacity = 1)

    /** 本輪同步剛新增 n 首。 */
    val addedNews: SharedFlow<Int> = _addedNews.asSharedFlow()

    /** 受限身分；由 [refreshCount] 自 [store] 更新。 */
    private val _restricted = MutableStateFlow(false)
    val restricted: StateFlow<Boolean> = _restricted.asStateFlow()

    /** 可點清單同步一次只跑一回合。 */
    private val libraryLock = Mutex()

    /**
     * Example: with an allowed list of 120 songs the count is 120; with no list (null) and 5000
     * indexed songs it is 5000.
     */
    private fun refreshCount() {
        _restricted.value = store.restricted()
        _songCount.value = store.availableCount() ?: store.count()
    }

    /**
     * The first loop joins storeReady itself; the second does not need to, because syncLibrary
     * joins it on each call.
     */
    init {
        scope.launch {
            storeReady.join()
            refreshCount()
            refreshAdded()
            // Quiet, so a startup failure only shows when the catalog is still empty or access is
            // denied.
            startSync(quiet = true)
            // 背景複核：每 3 小時再同步一次
            while (true) {
                delay(RECHECK_MS)
                startSync(quiet = true)
            }
        }
        // 定期向伺服器複核可點清單
        scope.launch {
            syncLibrary()
            while (true) {
                delay(LIBRARY_RECHECK_MS)
                syncLibrary()
            }
        }
    }

    /**
     * 向伺服器問可點清單：受限身分時照伺服器給的清單入庫（附版號，讓伺服器
     * 判斷是否需要重送）；不再受限時清掉已存的可點清單。
     */
    private suspend fun syncLibrary() = libraryLock.withLock {
        storeReady.join()
        // The snapshot is compared against the current wiring at the end, to tell whether a
        // reconfigure happened during the round.
        val w = wiring
        val route = w.mirrorRoute
        var changed = false
        try {
            withContext(io) {
                // 不再受限：清掉過期的可點清單
                fun clearRestriction() {
                    if (store.restricted()) {
                        store.setAvailable(null)
                        changed = true
                    }
                }
                // The server is asked only when both an invite and a mirror route exist; otherwise
                // me stays null.
                val me = if (w.config.invite != null && route != null) {
                    route.call { it.me() }
                } else {
                    null
                }
                if (me != null) {
                    // Caches the direct-connection answer on this wiring, so resolve does not need
                    // to ask again.
                    w.direct = me.china
                    if (!me.allowFetch) {
                        // 受限：問伺服器可點集合
                        val lib = route!!.call { it.library(store.availableVersion()) }
                        val numbers = lib?.numbers
                        if (lib != null && numbers != null) {
                            store.setAvailable(numbers, lib.version)
                            changed = true
                        }
                    } else {
                        clearRestriction()
                    }
                } else if (w.config.invite == null) {
                    clearRestriction()
                }
            }
        } catch (e: CatalogException) {
            log.warning("歌庫清單更新失敗：${e.message}")
        } catch (e: IllegalArgumentException) {
            log.warning("歌庫清單更新失敗：${e.message}")
        }
        // 期間若換接線，舊接線的結果不廣播
        if (changed && w === wiring) {
            refreshCount()
            refreshAdded()
            _catalogRevision.value++
        }
    }

    private fun refreshAdded() {
        // A missing or non-numeric meta value becomes null. Any failure in addedCount shows as
        // zero rather than an error.
        val seen = store.meta(META_ADDED_SEEN)?.toLongOrNull()
        _addedUnseen.value = runCatching { store.addedCount(seen) }.getOrDefault(0)
    }

    /**
     * 把「新增」計數關掉（並把檢視時刻存進 meta）。
     * 下次同步若再新增歌曲，計數自然重現。
     */
    fun markAddedSeen() {
        // Already zero: skip the meta write and the launch.
        if (_addedUnseen.value == 0) return
        scope.launch {
            storeReady.join()
            store.putMeta(META_ADDED_SEEN, System.currentTimeMillis().toString())
            refreshAdded()
        }
    }

    /**
     * 連線變更 → 以新接線重建**來源並立即同步**：先取消進行中的同步，
     * 再重新同步目錄與可點清單。
     */
    @Synchronized
    fun reconfigure(connection: ConnectionConfig) {
        // An equal config keeps the current wiring and any sync round already running.
        if (connection == wiring.config) return
        wiring = Wiring(connection)
        // Clearing syncJob first lets the startSync below launch a fresh round instead of
        // returning early on the old job's isActive.
        val inFlight = syncJob
        syncJob = null
        _syncState.value = SyncState.Idle
        // The old round is cancelled and joined before the new one starts, so two downloaders
        // never write at the same time.
        scope.launch {
            inFlight?.cancelAndJoin()
            startSync(quiet = true)
        }
        // 身分可能已變，清單照新接線重對
        scope.launch { syncLibrary() }
    }

    /**
     * 啟動背景同步（單飛：進行中的回合不重疊）。
     * [quiet]：目錄已有歌時失敗**只記 log、狀態回閒置**；從未取得過或
     * 伺服器拒絕存取時仍顯示失敗。
     */
    @Synchronized
    fun startSync(quiet: Boolean = false) {
        // Single flight: a second call while a round is active does nothing.
        if (syncJob?.isActive == true) return
        // The downloader is null exactly when the wiring has no mirror route.
        val downloader = wiring.downloader ?: run {
            // 無鏡像伺服器：無從同步
            _syncState.value = SyncState.NotConfigured
            return
        }
        syncJob = scope.launch {
            storeReady.join()
            _syncState.value = SyncState.Running(0, 0)
            var failure: SyncState.Failed? = null
            // 測速：累計進度 → 即時 bytes/s（見 SpeedMeter）
            val meter = SpeedMeter()
            // The first progress callback only sets the baseline. Example: received 4096, then
            // 10240, gives meter.add(6144, now).
            var lastBytes = 0L
            val syncStart = System.currentTimeMillis()
            try {
                val changed = downloader.run(
                    cancelled = { !isActive },
                    onProgress = { received, total ->
                        val now = System.currentTimeMillis()
                        if (lastBytes > 0) meter.add(received - lastBytes, now)
                        lastBytes = received
                        _syncState.value = SyncState.Running(received, total, meter.bytesPerSec(now))
                    },
                )
                // A non-null result means the download wrote something, so counts, the revision
                // and the added counts are refreshed.
                if (changed != null) {
                    refreshCount()
                    _catalogRevision.value++
                    val added = store.addedCount(syncStart - 1)
                    refreshAdded()
                    if (added > 0) _addedNews.tryEmit(added)
                }
            } catch (e: CatalogException) {
                log.warning("曲目目錄更新失敗：${e.message}")
                // 存取被拒時帶上代碼，且不靜音
                val code = (e as? AccessDeniedException)?.code
                // Example: quiet, no denial code and 300 songs gives no failure state. An empty or
                // unknown count, or any access-denied code, gives Failed.
                if (!(quiet && code == null && (_songCount.value ?: 0) > 0)) {
                    failure = SyncState.Failed(e.message.orEmpty(), code)
                }
            }
            _syncState.value = failure ?: SyncState.Idle
        }
    }

    /**
     * Runs on io after the schema is ready. Store errors reach the caller.
     */
    suspend fun search(query: SongQuery): List<CatalogSong> =
        withContext(io) { storeReady.join(); store.search(query) }

    /** 目前索引中的「歌曲列表」語言分類。 */
    suspend fun languages(): List<String> = withContext(io) { storeReady.join(); store.languages() }

    /**
     * 搜尋頁「按字數」索引；分類失敗不該拖垮搜尋頁——記 log 後回空清單。
     */
    suspend fun titleLengths(): List<TitleLengthGroup> = withContext(io) {
        storeReady.join()
        // Any failure is logged and becomes an empty list, so the search page still loads.
        runCatching { store.titleLengths() }
            .onFailure { log.warning("歌名字數分類失敗：${it.message}") }
            .getOrDefault(emptyList())
    }

    /** 最近一次寫入曲目目錄的時間（毫秒）；從未取得為 null。 */
    suspend fun lastSyncedAt(): Long? = withContext(io) {
        storeReady.join()
        // This meta key is the one the downloader writes, stored as epoch milliseconds in text.
        store.meta(CatalogDownloader.META_SYNCED_AT)?.toLongOrNull()
    }

    /** 鏡像伺服器健康狀態；無伺服器時 null。 */
    suspend fun mirrorHealth(): MirrorClient.Health? =
        withContext(io) { mirrorRoute?.call { it.health() } }

    /** 鏡像伺服器查詢單曲狀態（[MirrorClient.status]）；失敗或未設定回 null。 */
    suspend fun mirrorStatus(songNumber: String): MirrorClient.Status? =
        withContext(io) { runCatching { mirrorRoute?.call { it.status(songNumber) } }.getOrNull() }

    /**
     * 回報此刻播放中的歌給鏡像伺服器。
     * 即發即忘：失敗一律忽略，不影響播放。
     */
    suspend fun heartbeat(beat: Heartbeat) {
        // The route is taken from the current wiring before switching to io. No mirror means
        // nothing is sent.
        val route = mirrorRoute ?: return
        withContext(io) {
            try {
                route.call { it.heartbeat(beat) }
            } catch (_: CatalogException) {
            } catch (_: IllegalArgumentException) {
            }
        }
    }

    /**
     * 送出裝置狀況回報：[report] 是裝置資訊 JSON，[note] 是勾選的問題，[snapshot] 有值時附上截圖（JPEG、Base64）。
     * 結果直接是回報卡片的狀態；沒有服務、服務太舊（404）或太頻繁（429）各有自己的字串。
     */
    internal suspend fun submitDeviceReport(report: String, snapshot: Bitmap?, note: String = ""): ReportUi {
        // Without a mirror the card shows the no-service string, with an empty message.
        val route = mirrorRoute ?: return ReportUi.Failed("", res = R.string.report_no_service)
        return withContext(io) {
            try {
                // JPEG at quality 80, and NO_WRAP keeps the Base64 on one line.
                val screenshot = snapshot?.let {
                    // The same JPEG/Base64 form as ui.DeviceReport.encode.
                    val out = ByteArrayOutputStream()
                    it.compress(Bitmap.CompressFormat.JPEG, 80, out)
                    Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
                }
                route.call { it.deviceReport(report, note, screenshot) }
                ReportUi.Sent
            } catch (e: AccessDeniedException) {
                ReportUi.Failed(e.message.orEmpty(), e.code)
            } catch (e: HttpStatusException) {
                // Example: 404 maps to the old-server string and 429 to the too-many string; any
                // other status gives res = null, so only the message is shown.
                val res = when (e.status) {
                    404 -> R.string.report_old_server
                    429 -> R.string.report_too_many
                    else -> null
                }
                ReportUi.Failed(e.message.orEmpty(), res = res)
            } catch (e: CatalogException) {
                ReportUi.Failed(e.message.orEmpty())
            } catch (e: IllegalArgumentException) {
                ReportUi.Failed(e.message.orEmpty())
            }
        }
    }

    /** 分類瀏覽支援的功能；失敗時為 [BrowseFeatures.NONE]。 */
    suspend fun browseFeatures(): BrowseFeatures =
        browseQuery(BrowseFeatures.NONE) { browse.features() }

    /** 歌手分類列。 */
    suspend fun singers(query: SingerQuery): List<Singer> =
        browseQuery(emptyList()) { browse.singers(query) }

    /** 某歌手演唱的歌。 */
    suspend fun singerSongs(number: String): List<CatalogSong> =
        browseQuery(emptyList()) { browse.singerSongs(number) }

    /** 點歌清單。 */
    suspend fun playlists(kind: PlaylistKind): List<Playlist> =
        browseQuery(emptyList()) { browse.playlists(kind) }

    /** 清單內的歌曲。 */
    suspend fun playlistSongs(playlist: Playlist): List<CatalogSong> =
        browseQuery(emptyList()) { browse.playlistSongs(playlist) }

    /** 某原始語言分類的歌曲。 */
    suspend fun languageSongs(language: String): List<CatalogSong> =
        browseQuery(emptyList()) { browse.languageSongs(language) }

    /** 最新新增歌曲：同步新增的歌 ∪ 分類庫的新歌（依曲號去重、保序）。 */
    suspend fun newSongs(): List<CatalogSong> = browseQuery(emptyList()) {
        (store.addedSongs() + browse.newSongs()).distinctBy { it.number }
    }

    /** 瀏覽查詢共用骨架：等目錄就緒、旁路執行，失敗退回呼叫端給的空值。 */
    private suspend fun <T> browseQuery(fallback: T, block: () -> T): T =
        withContext(io) {
            storeReady.join()
            try {
                // Runs on io after storeReady. Any Exception from block is logged and replaced by
                // the caller's fallback.
                block()
            } catch (e: Exception) {
                log.warning("分類查詢失敗：${e.message}")
                fallback
            }
        }

    /**
     * 依曲目代號取得曲目；不存在為 null。
     * 僅索引中繼資料，不解析媒體——解析延後到真正要播時（見 [resolve]）。
     */
    suspend fun song(number: String): CatalogSong? =
        withContext(io) { storeReady.join(); store.song(number) }

    /**
     * 預取提示：通知鏡像伺服器此曲；無鏡像伺服器時略過。
     */
    fun prefetch(song: CatalogSong) {
        // Not suspending. With no mirror route, mirror is null and nothing happens.
        wiring.mirror?.notify(song)
    }

    /** 依當前接線的來源解析曲目媒體；直連判定為 true 且有直連解析器時改用它。 */
    suspend fun resolve(song: CatalogSong): PlayableMedia = withContext(io) {
        // One wiring snapshot is used for the whole lookup, even if reconfigure runs meanwhile.
        val w = wiring
        val route = w.mirrorRoute
        // 直連判定：尚未判定時問伺服器一次並快取
        if (w.direct == null && route != null) {
            w.direct = try {
                route.call { it.me() }.china
            } catch (_: CatalogException) {
                null // 本輪未知（連不上）→ 不快取、走通用解析、下次再判
            } catch (_: IllegalArgumentException) {
                null
            }
        }
        ((if (w.direct == true) w.directResolver else null) ?: w.resolver)
            .resolve(song)
    }

    /** 鏡像伺服器提供的音訊特性；無鏡像或取得失敗一律 null。 */
    suspend fun audioProfile(song: CatalogSong): AudioProfile? {
        // No mirror gives null without switching dispatcher. Call errors also give null.
        val route = mirrorRoute ?: return null
        return withContext(io) {
            try {
                route.call { it.audioProfile(song.number) }
            } catch (_: CatalogException) {
                null
            } catch (_: IllegalArgumentException) {
                null
            }
        }
    }

    /**
     * 一套伺服器接線期間不變的一切（媒體來源、解析器、歌手圖片、預取通知）。
     * 設定變更 → 建新接線。
     */
    private inner class Wiring(
        val config: ConnectionConfig,
    ) {
        /**
         * Every value below is built once per connection config; a change builds a whole new
         * Wiring.
         */
        val nasRoute = config.nasRoute()
        val mirrorRoute = config.mirrorRoute()

        /** 預取通知器；無鏡像伺服器時 null。 */
        val mirror = mirrorRoute?.let { MirrorNotifier(it) }

        /** 歌手圖片。 */
        val singerImages = SingerImages(mirrorRoute)

        /** 目錄下載器；無鏡像伺服器時 null。 */
        val downloader = mirrorRoute?.let { CatalogDownloader(it, store, workDir) }

        /**
         * Sources are listed with NAS first when a NAS route exists, then either the service
         * stream or the no-service source, so the list is never empty.
         */
        val resolver = MediaResolver(listOfNotNull(
            nasRoute?.let { NasSource(it, config.builtin.root) },
            // 有鏡像伺服器才接服務來源，否則接「無服務」來源
            if (mirrorRoute != null) ServiceStreamSource(mirrorRoute) else NoServiceSource,
        ))

        /**
         * 直連解析器：直連來源優先，其次服務來源。
         * 無鏡像伺服器 → null。
         */
        val directResolver = if (mirrorRoute == null) null else MediaResolver(
            listOf(DirectSource(mirrorRoute), ServiceStreamSource(mirrorRoute)),
        )

        /**
         * 直連判定：null＝未判（解析時問伺服器）、true＝直連、false＝不直連。
         * 未設定邀請時為 false。
         */
        @Volatile
        var direct: Boolean? = if (config.invite == null) false else null
    }

    private companion object {
        val log: Logger = Logger.getLogger("CatalogRepository")

        /** 可點清單的輪詢間隔（10 分鐘） */
        const val LIBRARY_RECHECK_MS = 10 * 60_000L

        /**
         * Meta key for the time the added count was last viewed, in epoch milliseconds as text.
         */
        const val META_ADDED_SEEN = "added_seen_at"

        /** 背景目錄複核間隔（3 小時） */
        const val RECHECK_MS = 3 * 60 * 60_000L
    }
}
