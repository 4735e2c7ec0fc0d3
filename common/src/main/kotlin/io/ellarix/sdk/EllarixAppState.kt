/*
 * Lists the app's two visibility states, foreground and background.
 */
package io.ellarix.sdk

enum class EllarixAppState {
    FOREGROUND,
    BACKGROUND,
}
