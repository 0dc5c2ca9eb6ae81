package com.example

import androidx.test.core.app.ActivityScenario
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.example.domain.model.RepoConfig
import com.example.domain.model.VaultResult
import com.example.stubs.AndroidKeyStoreStandIn
import com.example.stubs.StandIns
import java.io.Closeable
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment

/**
 * Runs the app as it starts, against the stand-ins: starts them (which points the settings at
 * them), rebuilds the application's own AppContainer from those settings, lets WorkManager run its
 * jobs synchronously and enters the database stand-in in the app's Firebase settings.
 */
class AppHarness : Closeable {
    val standIns: StandIns = StandIns.start()
    val app: VaultApplication = RuntimeEnvironment.getApplication() as VaultApplication
    val container: AppContainer
    val repository get() = container.repository

    init {
        AndroidKeyStoreStandIn.install()
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        app.container = AppContainer(app)
        container = app.container
        runBlocking {
            // The app's DataStore outlives one test under Robolectric: start each one disconnected.
            container.preferencesStore.clearConnection()
            repository.updateFirebaseSettings(standIns.databaseUrl, standIns.authBridgeUrl, standIns.webApiKey)
        }
    }

    /** Adds a GitHub user with a repository named as the app expects, and connects the app to it. */
    fun connect(login: String = "octo", token: String = "ghp_${login}_0123456789abcdef", empty: Boolean = true): RepoConfig {
        standIns.github.addUser(login, token)
        standIns.github.createRepo(login, com.example.domain.model.RepoUrlParser.FIXED_CLOUD_REPO_NAME, empty = empty)
        val result = runBlocking { repository.connectWithUsername(login, token) {} }
        return (result as? VaultResult.Success)?.data ?: error("connect failed: $result")
    }

    /** Starts MainActivity as the launcher would, on the app set up above. */
    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    fun remoteRepo(login: String = "octo") =
        standIns.github.repo(login, com.example.domain.model.RepoUrlParser.FIXED_CLOUD_REPO_NAME)

    override fun close() = standIns.close()
}
