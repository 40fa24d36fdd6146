package com.pelsatia.caroke.ui

import com.pelsatia.caroke.catalog.InviteCode

/** 綁定 [receiver] 的 formatInput，當作 (String) -> String 使用。 */
internal class FormatInputFunction(private val receiver: InviteCode) : (String) -> String {
    /**
     * Each call delegates; the formatting rules live entirely in InviteCode.formatInput.
     */
    override fun invoke(input: String): String = receiver.formatInput(input)
}
