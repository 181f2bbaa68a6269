/*
 * Shows every LessonLevel as a plain list row, titled through LevelTitles. A tap starts
 * LessonActivity with that level as the "level" extra.
 */
package com.cylerix.fconversation.activity

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import com.cylerix.fconversation.entry.LessonLevel
import com.cylerix.fconversation.entry.LevelTitles

/** The app's start: the levels by their titles. A tap opens the level's lessons. */
class LevelActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val levels = LessonLevel.values()
        val list = ListView(this)
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, levels.map { LevelTitles.Formatter.getTitle(this, it) })
        // Titles are mapped from levels in the same order, so a tapped row's position indexes
        // levels directly.
        list.setOnItemClickListener { _, _, position, _ ->
            startActivity(Intent(this, LessonActivity::class.java).putExtra("level", levels[position]))
        }
        setContentView(list)
    }
}
