/*
 * Maintenance settings whose defaults mean maintenance is off, with an empty message and a zero
 * timestamp.
 */
package com.example.domain.model

data class MaintenanceState(
    val enabled: Boolean = false,
    val title: String = "Scheduled Maintenance",
    val message: String = "",
    val allowReadOnly: Boolean = false,
    val updatedAt: Long = 0L
)
