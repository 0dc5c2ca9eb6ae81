/*
 * Stores a transfer task's serialized checkpoint by passing the JSON string unchanged to the DAO.
 */
package com.example.worker

import com.example.data.local.VaultDao

/**
 * Persists the chunk checkpoint state of a transfer task.
 */
internal suspend fun writeChunkState(dao: VaultDao, taskId: String, checkpointJson: String) {
    dao.updateTransferChunkState(taskId, checkpointJson)
}
