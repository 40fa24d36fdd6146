package com.pelsatia.caroke.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.pelsatia.caroke.access.AccessManager
import com.pelsatia.caroke.catalog.MirrorClient
import com.pelsatia.caroke.catalog.SavedInvite
import kotlinx.coroutines.CoroutineScope

/** 確認動作的具名函式型別：invoke 轉呼叫 confirm，帶入所有需要的狀態。 */
internal class ConfirmInviteAction(
    private val access: AccessManager,
    private val context: Context,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val code: MutableState<String>,
    private val server: MutableState<String>,
    private val error: MutableState<String>,
    private val editServer: MutableState<Boolean>,
    private val welcome: MutableState<Pair<SavedInvite, MirrorClient.Me>?>,
) : () -> Unit {
    /**
     * Only state holders are passed, so confirm reads the current code, server and flags at invoke
     * time, not values captured when this action was built.
     */
    override fun invoke() = confirm(
        access, context, scope, busy, code, server, error, editServer, welcome,
    )
}
