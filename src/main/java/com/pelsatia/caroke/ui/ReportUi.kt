/*
 * Sealed states for sending a report; a when over them must handle all four.
 */
package com.pelsatia.caroke.ui

import com.pelsatia.caroke.catalog.AccessCode

/** 檢舉狀態：閒置／送出中／成功／失敗（失敗帶訊息）。 */
internal sealed interface ReportUi {
    data object Idle : ReportUi
    data object Sending : ReportUi
    data object Sent : ReportUi
    /**
     * Only Failed carries data; code and res are optional.
     */
    data class Failed(val message: String, val code: AccessCode? = null, val res: Int? = null) : ReportUi
}
