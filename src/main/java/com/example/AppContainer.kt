/*
 * Builds the app's object graph once, creating each component in declaration order and passing
 * earlier components into later ones. The crypto manager feeds the preferences store. The
 * preferences store, the database DAO and the cache manager are then shared by the storage engine,
 * the quota coordinator, the transfer scheduler and the repository. The repository takes nearly
 * every other component.
 */
package com.example

import android.content.Context
import com.example.data.local.LocalCacheManager
import com.example.data.local.PreferencesStore
import com.example.data.local.VaultDatabase
import com.example.data.remote.FirebaseVaultClient
import com.example.data.remote.GitHubNetworkFactory
import com.example.data.repository.FirebasePolicyRepository
import com.example.data.repository.GitHubStorageEngine
import com.example.data.repository.StorageQuotaCoordinator
import com.example.data.repository.VaultRepository
import com.example.security.AndroidKeystoreCryptoManager
import com.example.security.CryptoManager
import com.example.worker.TransferScheduler

/**
 * Manual Dependency Injection Container.
 * Assembles and connects all core architectural components together.
 */
class AppContainer(context: Context) {
    /**
     * Property initializers run top to bottom, so each dependency must be declared above the
     * component that receives it.
     */
    val cryptoManager: CryptoManager = AndroidKeystoreCryptoManager()
    val preferencesStore = PreferencesStore(context, cryptoManager)
    val database = VaultDatabase.create(context)

    // Local Cache Manager
    val cacheManager = LocalCacheManager(context)
    
    // Networks & Firebase
    // The hosts come from settings read at start (README, "Stand-ins"); the real ones by default.
    val networkFactory = GitHubNetworkFactory(System.getProperty("vault.github.apiBaseUrl", "https://api.github.com/"))
    val firebaseClient = FirebaseVaultClient(
        allowLoopbackHttpForTests = System.getProperty("vault.firebase.allowLoopbackHttp").toBoolean(),
        identityToolkitBaseUrl = System.getProperty("vault.firebase.identityToolkitBaseUrl", "https://identitytoolkit.googleapis.com"),
        secureTokenBaseUrl = System.getProperty("vault.firebase.secureTokenBaseUrl", "https://securetoken.googleapis.com")
    )
    /**
     * The policy repository combines the Firebase client with the preferences store, and the quota
     * coordinator below pairs it with the DAO.
     */
    val firebasePolicyRepository = FirebasePolicyRepository(firebaseClient, preferencesStore)
    val quotaCoordinator = StorageQuotaCoordinator(database.vaultDao(), firebasePolicyRepository)
    
    /**
     * The storage engine and transfer scheduler are built before the repository, which also
     * receives the same network factory, policy repository and quota coordinator instances.
     */
    val storageEngine = GitHubStorageEngine(
        networkFactory = networkFactory,
        preferencesStore = preferencesStore,
        vaultDao = database.vaultDao(),
        cacheManager = cacheManager
    )

    // Transfer scheduling
    val transferScheduler = TransferScheduler(context, database.vaultDao(), cacheManager, quotaCoordinator)

    // Repository
    val repository = VaultRepository(
        storageEngine = storageEngine,
        vaultDao = database.vaultDao(),
        preferencesStore = preferencesStore,
        cacheManager = cacheManager,
        transferScheduler = transferScheduler,
        networkFactory = networkFactory,
        policyRepository = firebasePolicyRepository,
        quotaCoordinator = quotaCoordinator
    )
}
