/*
 * Default refresh period in milliseconds: 15 × 1,000 = 15,000.
 */
package io.ellarix.sdk

const val DEFAULT_REFRESH_RATE_MS = 15L * 1_000
