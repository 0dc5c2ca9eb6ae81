/*
 * Navigation route names; viewerRoute fills VIEWER's {path} placeholder with a URI-encoded path.
 */
package com.example.ui

import android.net.Uri

object VaultRoutes {
    const val CONNECT = "connect"
    const val MAIN = "main"
    const val VIEWER = "viewer/{path}"

    fun viewerRoute(path: String): String = "viewer/${Uri.encode(path)}"
}
