/*
 * Defines the Room database that stores the chats and messages tables; create builds it, and
 * chatDao gives access to both tables.
 */
package ru.renvano.chat.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [ChatEntity::class, MessageEntity::class],
    version = 1,
    exportSchema = false,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun chatDao(): ChatDao

    companion object {
        fun create(context: Context): AppDatabase {
            return Room.databaseBuilder(context, AppDatabase::class.java, "renvano_chat.db")
                .fallbackToDestructiveMigration()
                .build()
        }
    }
}
