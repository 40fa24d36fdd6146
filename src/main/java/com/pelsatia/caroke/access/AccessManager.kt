/*
 * Keeps one app-wide connection setting, built from the builtin NasConfig plus an optional saved
 * invite that is read from private preferences at construction. The flow is: prepare normalizes
 * and validates form input without side effects, verify can then check the candidate against its
 * mirror route on the IO dispatcher, and save stores it. remove drops the saved invite. Both save
 * and remove pass through update, which calls onChange before publishing to the config StateFlow,
 * so the listener sees each new setting before collectors do.
 */
package com.pelsatia.caroke.access

import android.content.Context
import android.content.SharedPreferences

import com.pelsatia.caroke.BuildConfig
import com.pelsatia.caroke.catalog.ConnectionConfig
import com.pelsatia.caroke.catalog.InviteCode
import com.pelsatia.caroke.catalog.MirrorClient
import com.pelsatia.caroke.catalog.MirrorRoute
import com.pelsatia.caroke.catalog.NasConfig
import com.pelsatia.caroke.catalog.SavedInvite
import com.pelsatia.caroke.catalog.ServiceUrl

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

/**
 * 持有目前連線設定（內建 + 使用者邀請碼）並持久化。整支 app 共用一份
 * [config]；改動經 [save] / [remove] 套用並通知 [onChange]。
 * [defaultServer] 給 UI 當預設服務網址。
 */
class AccessManager(
    context: Context,
    private val builtin: NasConfig,
) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * load() runs here during initialization and reads prefs, so prefs must stay declared above
     * this property.
     */
    private val _config = MutableStateFlow(ConnectionConfig(builtin, load()))
    val config: StateFlow<ConnectionConfig> = _config.asStateFlow()

    /** 設定變動時呼叫（在呼叫端執行緒）。 */
    @Volatile
    var onChange: ((ConnectionConfig) -> Unit)? = null

    /** 「邀請碼」輸入框的預設服務網址：上次使用的網址，否則預設服務網址。 */
    val defaultServer: String
        get() = _config.value.invite?.server?.takeIf { it.isNotBlank() }
            ?: ServiceUrl.fromInput(BuildConfig.CAROKE_INVITE_SERVER_URL).orEmpty()

    /**
     * 依目前表單整理並驗證出新設定，但**不**寫入狀態／偏好 — 由 [save] 正式生效。
     * 無效就回 null。
     */
    fun prepare(code: String, server: String): SavedInvite? {
        val normalized = InviteCode.normalize(code) ?: return null
        val url = ServiceUrl.fromInput(server)
        // A blank server becomes an empty string unless the current config has serverRequired set.
        // Any non-blank server that ServiceUrl rejects returns null.
        if (url == null && (server.isNotBlank() || _config.value.serverRequired)) return null
        return SavedInvite(normalized, url.orEmpty())
    }

    /** 用此設定的鏡像路由呼叫 me() 驗證。失敗丟例外帶原因。 */
    suspend fun verify(invite: SavedInvite): MirrorClient.Me {
        // Builds a throwaway config for the candidate without touching state. A null route makes
        // requireNotNull throw IllegalArgumentException carrying this message.
        val route: MirrorRoute = requireNotNull(ConnectionConfig(builtin, invite).mirrorRoute()) {
            "服務網址不正確"
        }
        return withContext(Dispatchers.IO) { route.call { it.me() } }
    }

    /** 儲存已驗證設定並立即套用。 */
    fun save(invite: SavedInvite) {
        // apply() writes in the background, and the in-memory config below changes at once.
        prefs.edit()
            .putString(KEY_CODE, invite.code)
            .putString(KEY_SERVER, invite.server)
            .apply()
        update(ConnectionConfig(builtin, invite))
    }

    /** 清掉使用者設定（套用內建預設值）。 */
    fun remove() {
        prefs.edit().remove(KEY_CODE).remove(KEY_SERVER).apply()
        update(ConnectionConfig(builtin, null))
    }

    private fun update(config: ConnectionConfig) {
        // If onChange throws, _config keeps its old value even though prefs already changed.
        onChange?.invoke(config)
        _config.value = config
    }

    private fun load(): SavedInvite? {
        // A missing or unnormalizable code means no saved invite, whatever server is stored.
        val code = prefs.getString(KEY_CODE, null)?.let { InviteCode.normalize(it) } ?: return null
        val stored = prefs.getString(KEY_SERVER, null).orEmpty()
        // 遷移舊的服務網址；有變動就寫回偏好。
        val server = ServiceUrl.migrate(stored)
        if (server != stored) prefs.edit().putString(KEY_SERVER, server).apply()
        return SavedInvite(code, server)
    }

    private companion object {
        const val PREFS = "access"
        const val KEY_CODE = "invite_code"
        const val KEY_SERVER = "invite_server"
    }
}
