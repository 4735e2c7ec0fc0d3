package io.ellarix.sdk.storage

import com.russhwolf.settings.PreferencesSettings
import com.russhwolf.settings.Settings
import java.util.prefs.BackingStoreException
import java.util.prefs.Preferences

/**
 * Flushes pending writes for JVM platforms.
 *
 * PreferencesSettings (used on JVM) writes synchronously
 * to the Java Preferences API, but the API itself doesn't guarantee
 * durability until flush() is called.
 */
public fun Settings.synchronize() {
     // Other Settings implementations are left untouched; the call does nothing for them.
     if (this is PreferencesSettings) {
          Preferences.userRoot().flush()
          // Both roots are flushed, since the node could sit under either. A BackingStoreException
          // from the user root propagates to the caller; the system root is not writable by an
          // ordinary process, so its failure is ignored.
          try {
               Preferences.systemRoot().flush()
          } catch (_: BackingStoreException) {
          }
     }
}
