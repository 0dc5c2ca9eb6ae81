/*
 * Lifecycle states of a transfer; task rows store the state as its name string.
 */
package com.example.data.local

enum class TransferStatus {
    QUEUED,
    RUNNING,
    VERIFYING,
    COMPLETED,
    FAILED,
    CANCELLED
}
