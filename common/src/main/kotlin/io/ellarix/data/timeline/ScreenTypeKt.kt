@file:JvmName("ScreenTypeKt")

package io.ellarix.data.timeline

/**
 * Derived convenience, not serialized: `true` for [ScreenType.ACTIVITY] and [ScreenType.FRAGMENT].
 */
public val ScreenType.isNativeAndroid: Boolean
    get() = this == ScreenType.ACTIVITY || this == ScreenType.FRAGMENT
