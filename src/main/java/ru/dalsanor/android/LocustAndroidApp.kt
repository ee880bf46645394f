/*
 * Application subclass that builds the app-wide services once in onCreate and exposes them as
 * properties that only this class can assign, so other components reach them through the
 * Application object. The order of construction matters: config comes first because the auth
 * client, channel catalog and update coordinator take it, and the device identity must exist
 * before the auth client receives it. It then registers the VPN notification channel and starts
 * loading the remote channel catalog in the background. Every service is lateinit, so reading one
 * before onCreate runs throws.
 */
package ru.dalsanor.android

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import ru.dalsanor.android.apps.AppSelectionStore
import ru.dalsanor.android.apps.PackageAppEnumerator
import ru.dalsanor.android.auth.LocustAuthApiClient
import ru.dalsanor.android.auth.SecureSessionStore
import ru.dalsanor.android.channels.HybridChannelCatalog
import ru.dalsanor.android.config.LocustClientConfig
import ru.dalsanor.android.device.AndroidKeystoreDeviceIdentity
import ru.dalsanor.android.onboarding.AccountOnboardingStore
import ru.dalsanor.android.updates.AndroidUpdateCoordinator

class LocustAndroidApp : Application() {
    lateinit var config: LocustClientConfig
        private set
    lateinit var sessionStore: SecureSessionStore
        private set
    lateinit var deviceIdentity: AndroidKeystoreDeviceIdentity
        private set
    lateinit var authClient: LocustAuthApiClient
        private set
    lateinit var channelCatalog: HybridChannelCatalog
        private set
    lateinit var appSelectionStore: AppSelectionStore
        private set
    lateinit var appEnumerator: PackageAppEnumerator
        private set
    lateinit var onboardingStore: AccountOnboardingStore
        private set
    lateinit var updateCoordinator: AndroidUpdateCoordinator
        private set
        
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the scope, so later launches
     * on it still run.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    override fun onCreate() {
        super.onCreate()
        config = LocustClientConfig.fromBuildConfig()
        sessionStore = SecureSessionStore(this)
        deviceIdentity = AndroidKeystoreDeviceIdentity(this)
        authClient = LocustAuthApiClient(config, deviceIdentity)
        channelCatalog = HybridChannelCatalog(this, config.apiBaseUrl)
        appSelectionStore = AppSelectionStore(this)
        appEnumerator = PackageAppEnumerator(this)
        onboardingStore = AccountOnboardingStore(this)
        updateCoordinator = AndroidUpdateCoordinator(this, config)
        ensureVpnNotificationChannel()
        
        // Инициализируем async
        appScope.launch(Dispatchers.IO) {
            // Runs on the IO dispatcher so onCreate returns without waiting for this blocking
            // load, which means code reading channelCatalog early may see it before the remote
            // data has arrived.
            channelCatalog.ensureRemoteLoadedBlocking()
        }
    }

    /**
     * IMPORTANCE_LOW posts the VPN notifications without sound, and VPN_NOTIFICATION_CHANNEL_ID
     * lets other code post to this same channel.
     */
    private fun ensureVpnNotificationChannel() {
        // When the manager is unavailable, no channel is created and startup simply continues.
        val manager = getSystemService(NotificationManager::class.java) ?: return
        val channel = NotificationChannel(
            VPN_NOTIFICATION_CHANNEL_ID,
            getString(R.string.vpn_notification_channel),
            NotificationManager.IMPORTANCE_LOW
        )
        manager.createNotificationChannel(channel)
    }

    companion object {
        const val VPN_NOTIFICATION_CHANNEL_ID = "locust_vpn"
    }
}
