/*
 * Selects whether ACCESS_MEDIA_LOCATION is skipped, optional, or counted as required.
 */
package com.zalvono.dschat.util.permission

enum class LocationAccessRequest {
    None,
    Optional,
    Mandatory
}
