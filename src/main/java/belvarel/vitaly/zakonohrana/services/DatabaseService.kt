/*
 * Keeps the law's edition and the data-update date in a one-row SQLite table, filled with sample
 * values on first open, and reads them back as Dates. Every call opens its own DatabaseHelper and
 * closes it through use, so nothing stays open between calls. Both readers go through readActual,
 * which turns an empty table or any read or parse error into null.
 */
package belvarel.vitaly.zakonohrana.services

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import belvarel.vitaly.zakonohrana.classes.ActualClass

/** One row: the law's current edition and its data's update date, as yyyy-MM-dd; sample data. */
class DatabaseHelper(context: Context) : SQLiteOpenHelper(context, "zakonohrana.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        // Dates are stored as yyyy-MM-dd text and parsed on read. Only date_update may be null.
        db.execSQL("CREATE TABLE actual (short_name TEXT NOT NULL, date_change TEXT NOT NULL, date_enter TEXT NOT NULL, date_update TEXT)")
        db.execSQL("INSERT INTO actual VALUES (?, ?, ?, ?)",
            arrayOf("Закон РФ от 11.03.1992 № 2487-1 «О частной детективной и охранной деятельности»",
                "2022-12-29", "2023-01-09", "2026-12-01"))
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
}

/** Opens the database once, so that it exists with its data before anything reads it. */
fun phantomCreateDb(context: Context) {
    DatabaseHelper(context).use { it.writableDatabase }
}

fun getDatabaseActual(context: Context): ActualClass? = readActual(context, "short_name, date_change, date_enter") {
    ActualClass(it.getString(0), parseDate(it.getString(1)), parseDate(it.getString(2)))
}

/**
 * A null date_update gives null without parsing, the same result as an empty table.
 */
fun getDateUpdate(context: Context): Date? = readActual(context, "date_update") { cursor ->
    cursor.getString(0)?.let { parseDate(it) }
}

/**
 * Text that can't be parsed throws here, and readActual catches it. Locale.US keeps the parse from
 * depending on the device's locale.
 */
private fun parseDate(text: String): Date = SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(text)!!

/** Reads the columns of the first row; null when there is no row or it can't be read. */
private fun <T> readActual(context: Context, columns: String, read: (Cursor) -> T): T? = try {
    DatabaseHelper(context).use { helper ->
        helper.readableDatabase.rawQuery("SELECT $columns FROM actual LIMIT 1", null).use {
            if (it.moveToFirst()) read(it) else null
        }
    }
} catch (exc: Exception) {
    Log.d("TISOHRANA", "Ошибка чтения базы данных", exc)
    null
}
