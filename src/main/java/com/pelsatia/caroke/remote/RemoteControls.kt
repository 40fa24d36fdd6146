package com.pelsatia.caroke.remote

/** 遙控設定的操作介面。 */
interface RemoteControls {
    /** 目前的 UI 快照。 */
    val ui: RemoteUiState

    /** 以 [transform] 更新設定。 */
    fun updatePrefs(transform: (RemotePrefs) -> RemotePrefs)

    /** 踢掉指定手機。 */
    fun kick(phoneId: String)

    /** QR 換新。 */
    fun rotate()
}
