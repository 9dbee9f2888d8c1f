/*
 * Creates the app-wide singletons in onCreate in dependency order and exposes the application
 * through the companion instance. Analytics is initialized before anything can send events, and
 * the migration runs after the store exists.
 */
package gartario.audio.play

import android.app.Application

class App : Application() {
    lateinit var store: StateStore
        private set
    lateinit var settings: Settings
        private set
    lateinit var library: Library
        private set
    lateinit var promo: PromoManager
        private set

    /**
     * Lazy, so it must not be read before onCreate has assigned store, settings and promo.
     */
    val hub: PlayerHub by lazy {
        PlayerHub(this, store, settings, promo)
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        Analytics.init(this)
        store = StateStore(this)
        settings = Settings(this)
        library = Library(this, store)
        promo = PromoManager(PrefsPromoStorage(this))
        LegacyMigration.runOnce(this, store)
    }

    companion object {
        lateinit var instance: App
            private set
    }
}
