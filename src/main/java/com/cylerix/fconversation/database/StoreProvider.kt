/*
 * Keeps one SQLite helper for the app and serves lessons from it. The lesson table is rebuilt from
 * the bundled JSON when the database is made or upgraded, while the status table of user marks
 * persists. Reads join each lesson with its favourite and completed marks through subqueries, and
 * updateStatus writes a mark by upsert.
 */
package com.cylerix.fconversation.database

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.cylerix.fconversation.data.SentenceStore
import com.cylerix.fconversation.entry.LessonEntry
import com.cylerix.fconversation.entry.LessonLevel

/** Gives the app's one lesson store. */
object StoreProvider {
    private var store: LessonStore? = null

    /**
     * Synchronized so two threads can't each make a helper; it is built on the application
     * context, which outlives any screen that asks.
     */
    @Synchronized
    fun get(context: Context): LessonStore =
        store ?: LessonStore(context.applicationContext).also { store = it }
}

/**
 * The lessons, filled from the shipped data when the database is made, and the marks the user
 * sets on them. A mark is a row of status: the kind of item (1, a lesson), its id, the field (1
 * favourite, 2 completed) and its value.
 */
class LessonStore(private val context: Context) : SQLiteOpenHelper(context, "lessons.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE status (type INTEGER, item INTEGER, field INTEGER, value INTEGER, PRIMARY KEY (type, item, field))")
        importLessons(db)
    }

    /** A newer version ships other lessons: they are read again, and the user's marks stay. */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Only the lesson table is dropped; status rows keep their lesson ids, so marks survive as
        // long as the ids do.
        db.execSQL("DROP TABLE IF EXISTS lesson")
        importLessons(db)
    }

    private fun importLessons(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE lesson (id INTEGER PRIMARY KEY, level INTEGER, title TEXT, mean TEXT, url TEXT, premium INTEGER)")
        val lessons = SentenceStore.lessons(context)
        for (i in 0 until lessons.length()) {
            val item = lessons.getJSONObject(i)
            val values = ContentValues()
            values.put("id", item.getInt("id"))
            values.put("level", item.getInt("level"))
            values.put("title", item.getString("title"))
            values.put("mean", item.getString("mean"))
            values.put("url", item.getString("url"))
            // Stored as 1 or 0, which lessons() reads back with getInt(5) == 1.
            values.put("premium", item.getBoolean("premium"))
            db.insert("lesson", null, values)
        }
    }

    /** The lessons of a level in their order; for Favorite, the lessons marked favourite. */
    fun lessons(level: LessonLevel): ArrayList<LessonEntry> {
        // Both mark columns and the favourite filter reuse this subquery, told apart by the field
        // bound to its placeholder.
        val marked = "SELECT item FROM status WHERE type = 1 AND field = ? AND value = 1"
        val favorite = level == LessonLevel.Favorite
        val lessons = ArrayList<LessonEntry>()
        // Bindings fill the placeholders in order. Beginner binds 1 (favourite column), 2
        // (completed column), then level 1. Favorite binds 1, 2, then 1 again, so only
        // favourite-marked lessons are read. The columns follow the order of LessonEntry's
        // constructor.
        readableDatabase.rawQuery(
            "SELECT id, title, mean, level, url, premium, id IN ($marked), id IN ($marked) FROM lesson " +
                (if (favorite) "WHERE id IN ($marked)" else "WHERE level = ?") + " ORDER BY id",
            arrayOf("1", "2", if (favorite) "1" else level.value.toString()),
        ).use {
            while (it.moveToNext()) {
                lessons.add(LessonEntry(it.getInt(0), it.getString(1), it.getString(2), it.getInt(3), it.getString(4),
                    it.getInt(5) == 1, it.getInt(6) == 1, it.getInt(7) == 1))
            }
        }
        return lessons
    }

    /** Sets a mark: [field] 1 is favourite, 2 completed, on the item of kind [type] (1, a lesson). */
    fun updateStatus(id: Int, type: Int, field: Int, value: Boolean) {
        // The primary key (type, item, field) makes this replace an earlier value; false is stored
        // as 0 rather than deleted.
        writableDatabase.execSQL(
            "INSERT OR REPLACE INTO status (type, item, field, value) VALUES (?, ?, ?, ?)",
            arrayOf<Any>(type, id, field, if (value) 1 else 0),
        )
    }
}
