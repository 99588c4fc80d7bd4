/*
 * Keeps publications, issues, favorite flags and download records in a local SQLite database and
 * maps rows to Issue and Publish. Every issue query goes through one private helper that appends a
 * WHERE clause with bound arguments. Publication lookups go through another helper that reads a
 * single row.
 */
package com.maven.mavenflip.datasource

import android.content.Context
import android.database.sqlite.*
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.model.Publish

class Datasource(context: Context) : SQLiteOpenHelper(context, "mavenflip.db", null, 1) {

    /**
     * Only the keys have declared types. issues reads columns by position, so the column order of
     * issue must match the Issue constructor order.
     */
    override fun onCreate(db: SQLiteDatabase) = listOf(
        "publish (id INTEGER PRIMARY KEY, cd, titulo)",
        "issue (id INTEGER PRIMARY KEY, ed, idPublish, url)",
        "favorite (idIssue INTEGER PRIMARY KEY, fav INTEGER)",
        "download (idIssue INTEGER PRIMARY KEY)"
    ).forEach { db.execSQL("CREATE TABLE $it") }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    private fun issues(where: String, vararg args: String) = readableDatabase.rawQuery("SELECT * FROM issue $where", args).use {
        // The list is sized from the cursor count and filled by advancing one row per element, so
        // no matches give an empty list.
        List(it.count) { _ -> it.moveToNext(); Issue(it.getLong(0), it.getString(1), it.getLong(2), it.getString(3)) }
    }

    private fun publish(column: String, value: Any) = readableDatabase.rawQuery("SELECT cd, titulo FROM publish WHERE $column = ?", arrayOf("$value")).use {
        // Only the first matching row is read, so callers must pass a value that exists in
        // publish.
        it.moveToFirst()
        Publish(it.getString(0), it.getString(1))
    }

    fun getAllIssue() = issues("")

    fun getAllIssue(cd: String) = issues("WHERE idPublish IN (SELECT id FROM publish WHERE cd = ?)", cd)

    /**
     * first() throws NoSuchElementException when no issue has this edition code.
     */
    fun getIssueByEd(ed: String) = issues("WHERE ed = ?", ed).first()

    fun getPublish(id: Long) = publish("id", id)

    fun getPublishByCd(cd: String) = publish("cd", cd)

    fun getFavorites(fav: Boolean) = issues("WHERE id IN (SELECT idIssue FROM favorite WHERE fav = ?)", if (fav) "1" else "0")

    /**
     * Android binds the Boolean as 1 or 0, the same values getFavorites compares against. INSERT
     * OR REPLACE keeps one row per issue.
     */
    fun setFavorite(dbId: Long, fav: Boolean) =
        writableDatabase.execSQL("INSERT OR REPLACE INTO favorite VALUES (?, ?)", arrayOf<Any>(dbId, fav))

    val allIssueDownloads get() = issues("WHERE id IN (SELECT idIssue FROM download)")

    /**
     * idIssue is the primary key, so recording the same issue twice fails with a constraint error.
     */
    fun addDownload(dbId: Long) = writableDatabase.execSQL("INSERT INTO download VALUES (?)", arrayOf(dbId))

    fun removeDownload(dbId: Long) = writableDatabase.execSQL("DELETE FROM download WHERE idIssue = ?", arrayOf(dbId))
}
