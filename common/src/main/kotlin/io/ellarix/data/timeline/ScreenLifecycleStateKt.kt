@file:JvmName("ScreenLifecycleStateKt")

package io.ellarix.data.timeline

/**
 * Whether this state is legal for [ScreenType.ACTIVITY] on the legacy wire.
 *
 * `ATTACHED`, `VIEW_CREATED`, `VISIBLE`, `FIRST_DRAW`, `HIDDEN` and `DETACHED` are not legal.
 */
public fun ScreenLifecycleState.isLegalForActivityLegacyWire(): Boolean = when (this) {
    // With no else branch, adding an entry to the enum breaks compilation here until it is placed
    // in one of the two groups.
    ScreenLifecycleState.CREATED,
    ScreenLifecycleState.STARTED,
    ScreenLifecycleState.RESUMED,
    ScreenLifecycleState.PAUSED,
    ScreenLifecycleState.STOPPED,
    ScreenLifecycleState.SAVE_INSTANCE,
    ScreenLifecycleState.DESTROYED -> true

    ScreenLifecycleState.ATTACHED,
    ScreenLifecycleState.VIEW_CREATED,
    ScreenLifecycleState.VISIBLE,
    ScreenLifecycleState.FIRST_DRAW,
    ScreenLifecycleState.HIDDEN,
    ScreenLifecycleState.DETACHED -> false
}

/**
 * Whether this state is legal for [ScreenType.FRAGMENT] on the legacy wire.
 *
 * `SAVE_INSTANCE`, `VISIBLE`, `FIRST_DRAW` and `HIDDEN` are not legal.
 */
public fun ScreenLifecycleState.isLegalForFragmentLegacyWire(): Boolean = when (this) {
    // Unlike activities, fragments accept ATTACHED, VIEW_CREATED and DETACHED but reject
    // SAVE_INSTANCE.
    ScreenLifecycleState.CREATED,
    ScreenLifecycleState.STARTED,
    ScreenLifecycleState.RESUMED,
    ScreenLifecycleState.PAUSED,
    ScreenLifecycleState.STOPPED,
    ScreenLifecycleState.DESTROYED,
    ScreenLifecycleState.ATTACHED,
    ScreenLifecycleState.VIEW_CREATED,
    ScreenLifecycleState.DETACHED -> true

    ScreenLifecycleState.SAVE_INSTANCE,
    ScreenLifecycleState.VISIBLE,
    ScreenLifecycleState.FIRST_DRAW,
    ScreenLifecycleState.HIDDEN -> false
}
