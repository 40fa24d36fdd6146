/*
 * Models the identity lookup as one of four states: Loaded carries MirrorClient.Me and Denied an
 * AccessCode.
 */
package com.pelsatia.caroke.ui

import com.pelsatia.caroke.catalog.AccessCode
import com.pelsatia.caroke.catalog.MirrorClient

/** 身分查詢的顯示狀態：載入中、已載入、被拒或失敗。 */
internal sealed interface IdentityUi {
  data object Loading : IdentityUi

  data class Loaded(val me: MirrorClient.Me) : IdentityUi

  data class Denied(val code: AccessCode) : IdentityUi

  data class Failed(val message: String) : IdentityUi
}
