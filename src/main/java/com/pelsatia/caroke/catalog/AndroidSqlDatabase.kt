/*
 * Runs the SqlDatabase operations on one Android SQLite file opened through SQLiteOpenHelper, with
 * schema version 1 and empty create and upgrade hooks, so tables exist only through SQL that
 * callers execute. Each operation gets the helper's writable database, and transaction groups the
 * calls made inside its block into one commit.
 */
package com.pelsatia.caroke.catalog

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * [SqlDatabase] 的平台 SQLite 實作，包住 android.database.sqlite，
 * 靠 Android 內建的 SQLiteOpenHelper。
 */
class AndroidSqlDatabase(context: Context, name: String = "catalog.db") : SqlDatabase {

    private val helper = object : SQLiteOpenHelper(context, name, null, 1) {
        override fun onCreate(db: SQLiteDatabase) {}
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
        // 不用 WAL：匯入的 ATTACH 會關掉 WAL，而有其他執行緒正在讀時這一關會丟例外，匯入就失敗。
        override fun onConfigure(db: SQLiteDatabase) {
            db.disableWriteAheadLogging()
        }
    }
    private val db: SQLiteDatabase get() = helper.writableDatabase

    override fun execute(sql: String, args: List<Any?>) {
        if (args.isEmpty()) db.execSQL(sql) else db.execSQL(sql, args.toTypedArray())
    }

    override fun executeMany(sql: String, rows: List<List<Any?>>) {
        db.compileStatement(sql).use { stmt ->
            for (row in rows) {
                // Clearing first keeps a shorter row from reusing bound values left over from the
                // previous row's extra columns.
                stmt.clearBindings()
                row.forEachIndexed { i, v ->
                    val idx = i + 1
                    // Parameter indexes are 1-based. Ints are widened to long, and any other type
                    // is bound as its text, so a Double 1.5 becomes "1.5".
                    when (v) {
                        null -> stmt.bindNull(idx)
                        is Int -> stmt.bindLong(idx, v.toLong())
                        is Long -> stmt.bindLong(idx, v)
                        else -> stmt.bindString(idx, v.toString())
                    }
                }
                stmt.executeInsert()
            }
        }
    }

    override fun <T> query(sql: String, args: List<Any?>, read: (SqlRow) -> T): List<T> {
        // rawQuery only accepts string arguments, so every argument is passed as text, and a null
        // element stays null.
        val binds = args.map { it?.toString() }.toTypedArray()
        db.rawQuery(sql, binds).use { cursor ->
            val row = object : SqlRow {
                // A NULL column is read as an empty string.
                override fun string(i: Int): String = cursor.getString(i) ?: ""
                override fun int(i: Int): Int = cursor.getInt(i)
            }
            val out = ArrayList<T>()
            while (cursor.moveToNext()) out.add(read(row))
            return out
        }
    }

    override fun <T> transaction(block: () -> T): T {
        val db = this.db
        db.beginTransaction()
        return try {
            val result = block()
            db.setTransactionSuccessful()
            result
        } finally {
            // Without setTransactionSuccessful, endTransaction rolls back, so if the block throws,
            // its writes are discarded and the exception propagates.
            db.endTransaction()
        }
    }
}
