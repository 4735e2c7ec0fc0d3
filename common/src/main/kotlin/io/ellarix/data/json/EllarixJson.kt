package io.ellarix.data.json

import kotlinx.serialization.json.Json

/**
 * The SDK's [Json] for the wire and for local storage: unknown keys from newer gateways or older
 * snapshots are skipped, and defaults (event ids, orders) are written out.
 */
val ellarixJson: Json = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
}
