/*
 * Account status with only two values, active or suspended.
 */
package com.example.domain.model

enum class AccountStatusType {
    ACTIVE,
    SUSPENDED
}
