/*
 * Maps server access codes to localized string resources, and in composition picks that text or
 * falls back to the raw failure message.
 */
package com.pelsatia.caroke.access

import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.pelsatia.caroke.R
import com.pelsatia.caroke.catalog.AccessCode

/**
 * AccessCode → 使用者看到的在地化訊息字串資源。
 */
@StringRes
fun accessMessageRes(code: AccessCode): Int = when (code) {
    // This when has no else branch and must be exhaustive, so a new AccessCode entry will not
    // compile until it is given a resource here.
    AccessCode.INVITE_MISSING -> R.string.access_invite_missing
    AccessCode.INVITE_INVALID -> R.string.access_invite_invalid
    AccessCode.INVITE_DISABLED -> R.string.access_invite_disabled
    AccessCode.INVITE_EXPIRED -> R.string.access_invite_expired
    AccessCode.PAUSED -> R.string.access_paused
    AccessCode.FETCH_NOT_ALLOWED -> R.string.access_fetch_not_allowed
    AccessCode.CONCURRENT_LIMIT -> R.string.access_concurrent_limit
    AccessCode.DAILY_LIMIT -> R.string.access_daily_limit
}

/** 有 code 就用對應的在地化字串，否則用原訊息。 */
@Composable
fun failureText(message: String, code: AccessCode?): String =
    if (code != null) stringResource(accessMessageRes(code)) else message
