/*
 * Builds the Room database for the four vault tables at schema version 4 from the application
 * context; when the stored version differs and no migration exists, every table is dropped and
 * recreated, losing cached data.
 */
package com.example.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [
        CachedFileEntity::class,
        TransferTaskEntity::class,
        PendingOpEntity::class,
        SyncEventEntity::class
    ],
    version = 4,
    exportSchema = false
)
abstract class VaultDatabase : RoomDatabase() {
    abstract fun vaultDao(): VaultDao

    companion object {
        fun create(context: Context): VaultDatabase {
            return Room.databaseBuilder(
                context.applicationContext,
                VaultDatabase::class.java,
                "private_vault_db"
            ).fallbackToDestructiveMigration(dropAllTables = true).build()
        }
    }
}
