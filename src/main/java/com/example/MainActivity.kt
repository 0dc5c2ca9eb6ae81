/*
 * The launcher activity: draws edge to edge and shows the app's root inside its theme, which
 * follows the saved theme and reduce-animations settings.
 */
package com.example

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.example.domain.model.ThemeMode
import com.example.ui.VaultAppRoot
import com.example.ui.theme.VaultTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val container = (application as VaultApplication).container
        setContent {
            val themeMode by container.repository.themeMode.collectAsState(initial = ThemeMode.SYSTEM)
            val reduceAnimations by container.repository.reduceAnimations.collectAsState(initial = false)
            VaultTheme(themeMode = themeMode, reduceAnimations = reduceAnimations) {
                VaultAppRoot(container)
            }
        }
    }
}
