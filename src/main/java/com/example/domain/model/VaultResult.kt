/*
 * Outcome of a vault operation: its data, or the VaultError that stopped it.
 */
package com.example.domain.model

sealed class VaultResult<out T> {
    data class Success<out T>(val data: T) : VaultResult<T>()
    data class Error(val error: VaultError) : VaultResult<Nothing>()
}
