package com.pelsatia.caroke.catalog

/**
 * OpenList 帳密與登入後拿到的 token。內外網兩個 [OpenListClient] 共用同一份，
 * token 由 client 登入時寫入；401 時清掉並重登。
 */
class OpenListAuth(val username: String, val password: String) {
    @Volatile
    var token: String? = null
}
