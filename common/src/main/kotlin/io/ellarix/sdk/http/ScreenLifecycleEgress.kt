package io.ellarix.sdk.http

import io.ellarix.data.timeline.AbstractEventContent
import io.ellarix.data.timeline.AndroidActivity
import io.ellarix.data.timeline.AndroidFragment
import io.ellarix.data.timeline.AppState
import io.ellarix.data.timeline.ComposeNav
import io.ellarix.data.timeline.Crash
import io.ellarix.data.timeline.Issue
import io.ellarix.data.timeline.KoinIndex
import io.ellarix.data.timeline.KoinModulesLoad
import io.ellarix.data.timeline.KoinPostStart
import io.ellarix.data.timeline.KoinResolution
import io.ellarix.data.timeline.KoinScope
import io.ellarix.data.timeline.KoinStart
import io.ellarix.data.timeline.Log
import io.ellarix.data.timeline.Mark
import io.ellarix.data.timeline.Property
import io.ellarix.data.timeline.ScreenLifecycle
import io.ellarix.data.timeline.ScreenLifecycleState
import io.ellarix.data.timeline.ScreenType
import io.ellarix.data.timeline.SdkDiagnostic
import io.ellarix.data.timeline.SdkStartup
import io.ellarix.data.timeline.TimelineCategory
import io.ellarix.data.timeline.TimelineEvent
import io.ellarix.data.timeline.Trace
import io.ellarix.data.timeline.UiInteraction
import io.ellarix.data.timeline.UiPerformance
import io.ellarix.data.timeline.isLegalForActivityLegacyWire
import io.ellarix.data.timeline.isLegalForFragmentLegacyWire
import io.ellarix.data.timeline.isNativeAndroid

/**
 * Wire format name for [ScreenLifecycle].
 */
internal const val SCREEN_LIFECYCLE_WIRE_NAME: String = "SCREEN_LIFECYCLE"

/**
 * Wire format name for [Mark]. Marks are emitted only when the backend
 * declares the opt-in type in `acceptedEventTypes`.
 */
internal const val SDK_MARK_WIRE_NAME: String = "SDK_MARK"

/**
 * Wire format name for [SdkStartup]. Startup marks are emitted only when the
 * backend declares the opt-in type in `acceptedEventTypes`.
 */
internal const val SDK_STARTUP_WIRE_NAME: String = "SDK_STARTUP"

/**
 * Egress-time translation from an in-process timeline content to a
 * content safe to put on the wire.
 *
 * Non-[ScreenLifecycle] content is returned unchanged. A [ScreenLifecycle]
 * is converted to its legacy shape (see [toLegacy]) when either:
 *
 *  - `acceptedEventTypes` is known and does not contain `SCREEN_LIFECYCLE`, or
 *  - the screen type is native Android and [nativeAsLegacy] is `true`.
 *
 * Otherwise the native [ScreenLifecycle] is kept. The result is `null` when
 * the lifecycle state has no legacy counterpart.
 */
internal fun toWireContent(
    content: AbstractEventContent,
    acceptedEventTypes: Set<String>?,
    nativeAsLegacy: Boolean,
): AbstractEventContent? {
    if (content !is ScreenLifecycle) return content
    // A null acceptedEventTypes means the backend's list is unknown, so the native form is kept
    // unless the native-Android rule applies. For example, accepted = {"ANDROID_ACTIVITY"} lacks
    // SCREEN_LIFECYCLE, so the event is converted to its legacy form.
    val keepNative = (acceptedEventTypes == null || SCREEN_LIFECYCLE_WIRE_NAME in acceptedEventTypes) &&
        !(content.screenType.isNativeAndroid && nativeAsLegacy)
    return if (keepNative) content else toLegacy(content)
}

/**
 * Render [ScreenLifecycle] as a legacy [AndroidActivity] / [AndroidFragment]
 * / [ComposeNav]. States that are not legal on the legacy wire map to `null`.
 */
internal fun toLegacy(sl: ScreenLifecycle): AbstractEventContent? = when (sl.screenType) {
    // A null result here makes applyEgressFilters drop the whole event rather than send it
    // unconverted.
    ScreenType.ACTIVITY ->
        if (sl.state.isLegalForActivityLegacyWire()) {
            AndroidActivity(
                name = sl.name,
                state = sl.state.wireName,
                timeInMs = sl.timeInMs,
            )
        } else {
            null
        }
    ScreenType.FRAGMENT ->
        if (sl.state.isLegalForFragmentLegacyWire()) {
            AndroidFragment(
                name = sl.name,
                state = sl.state.wireName,
                timeInMs = sl.timeInMs,
            )
        } else {
            null
        }
    ScreenType.COMPOSE,
    ScreenType.COMPOSE_NAV2,
    ScreenType.COMPOSE_NAV3,
    -> when (sl.state) {
        // Compose screens have a legacy form only for RESUMED, sent as "started" without a
        // duration, and PAUSED, sent as "stopped" with timeInMs.
        ScreenLifecycleState.RESUMED -> ComposeNav(
            name = sl.name,
            state = "started",
            timeInMs = null,
        )
        ScreenLifecycleState.PAUSED -> ComposeNav(
            name = sl.name,
            state = "stopped",
            timeInMs = sl.timeInMs,
        )
        // Every other state is listed instead of using else, so a newly added state fails to
        // compile until it is mapped.
        ScreenLifecycleState.ATTACHED,
        ScreenLifecycleState.CREATED,
        ScreenLifecycleState.VIEW_CREATED,
        ScreenLifecycleState.STARTED,
        ScreenLifecycleState.VISIBLE,
        ScreenLifecycleState.FIRST_DRAW,
        ScreenLifecycleState.HIDDEN,
        ScreenLifecycleState.STOPPED,
        ScreenLifecycleState.SAVE_INSTANCE,
        ScreenLifecycleState.DESTROYED,
        ScreenLifecycleState.DETACHED,
        -> null
    }
}

/**
 * Apply egress filters to [events]:
 *
 *  - convert each content to its wire form via [toWireContent], dropping
 *    rows that have no wire form;
 *  - drop opt-in `SDK_MARK` / `SDK_STARTUP` unless `acceptedEventTypes`
 *    declares them;
 *  - drop rows whose wire type is in `disabledEventTypes`;
 *  - drop UI telemetry (`UI_PERFORMANCE` / `UI_INTERACTION`) unless optional
 *    UI telemetry is enabled and, when [requireAcceptedOptionalUiTelemetry]
 *    is set, `acceptedEventTypes` declares the wire type;
 *  - drop the SDK's own [SdkDiagnostic] rows when [stripSelfDiagnostics] is set.
 *
 * Converted rows get their category adjusted to the wire content.
 */
internal fun applyEgressFilters(
    events: List<TimelineEvent>,
    acceptedEventTypes: Set<String>?,
    disabledEventTypes: Set<String>?,
    nativeAsLegacy: Boolean = true,
    optionalUiTelemetryEnabled: Boolean = false,
    requireAcceptedOptionalUiTelemetry: Boolean = true,
    stripSelfDiagnostics: Boolean = false,
): List<TimelineEvent> = events.mapNotNull { event ->
    val wire = toWireContent(event.content, acceptedEventTypes, nativeAsLegacy)
        ?: return@mapNotNull null
    // This is taken from the converted content, so a lifecycle sent as legacy is matched against
    // the accepted and disabled sets under its legacy name, e.g. ANDROID_FRAGMENT.
    val wireType = wireEventTypeName(wire)

    // Opt-in types are dropped unless the backend declared them.
    if (isOptInEventRejectedByAcceptedEventTypes(wire, acceptedEventTypes)) return@mapNotNull null

    if (stripSelfDiagnostics && wire is SdkDiagnostic) return@mapNotNull null

    // SDK-side disabled policy; `null` means no policy.
    if (disabledEventTypes != null && wireType in disabledEventTypes) return@mapNotNull null

    // UI telemetry needs to be enabled, and optionally accepted by the backend.
    val isOptionalUiTelemetry = wire is UiPerformance || wire is UiInteraction
    if (isOptionalUiTelemetry) {
        if (!optionalUiTelemetryEnabled) return@mapNotNull null
        // Unlike toWireContent, an unknown (null) accepted set drops UI telemetry here whenever
        // acceptance is required.
        if (requireAcceptedOptionalUiTelemetry && acceptedEventTypes?.contains(wireType) != true) {
            return@mapNotNull null
        }
    }

    // No wire conversion happened: keep the original event object.
    if (wire === event.content) {
        // toWireContent returns the same instance when nothing was converted, so the event is
        // reused without a copy.
        event
    } else {
        // The copy gets a category that matches the new content: ANDROID for activity and
        // fragment, COMPOSE for ComposeNav. Every other type keeps the original category.
        event.copy(category = wire.wireCategory(event.category), content = wire)
    }
}

/**
 * `true` when [wire] is an opt-in type that `acceptedEventTypes` does not
 * declare (including when `acceptedEventTypes` is unknown).
 */
private fun isOptInEventRejectedByAcceptedEventTypes(
    wire: AbstractEventContent,
    acceptedEventTypes: Set<String>?,
): Boolean = when (wire) {
    is Mark -> acceptedEventTypes?.contains(SDK_MARK_WIRE_NAME) != true
    is SdkStartup -> acceptedEventTypes?.contains(SDK_STARTUP_WIRE_NAME) != true
    else -> false
}

private fun AbstractEventContent.wireCategory(
    originalCategory: TimelineCategory,
): TimelineCategory = when (this) {
    is AndroidActivity,
    is AndroidFragment,
    -> TimelineCategory.ANDROID
    is ComposeNav -> TimelineCategory.COMPOSE
    is AppState,
    is SdkDiagnostic,
    is ScreenLifecycle,
    is UiPerformance,
    is UiInteraction,
    is Crash,
    is Log,
    is Issue,
    is Property,
    is Trace,
    is Mark,
    is SdkStartup,
    is KoinStart,
    is KoinPostStart,
    is KoinIndex,
    is KoinModulesLoad,
    is KoinScope,
    is KoinResolution,
    -> originalCategory
}

/**
 * Wire `eventType` token used for `acceptedEventTypes` / `disabledEventTypes`
 * matching.
 */
internal fun wireEventTypeName(content: AbstractEventContent): String = when (content) {
    is AppState -> "APP_STATE"
    is SdkDiagnostic -> "SDK_DIAGNOSTIC"
    is AndroidActivity -> "ANDROID_ACTIVITY"
    is AndroidFragment -> "ANDROID_FRAGMENT"
    is ComposeNav -> "COMPOSE_NAV"
    is ScreenLifecycle -> SCREEN_LIFECYCLE_WIRE_NAME
    is UiPerformance -> "UI_PERFORMANCE"
    is UiInteraction -> "UI_INTERACTION"
    is Crash -> "CRASH"
    is Log -> "SDK_LOG"
    is Issue -> "SDK_ISSUE"
    is Property -> "SDK_PROPERTY"
    is Trace -> "SDK_TRACE"
    is Mark -> SDK_MARK_WIRE_NAME
    is SdkStartup -> SDK_STARTUP_WIRE_NAME
    is KoinStart -> "KOIN_START"
    is KoinPostStart -> "KOIN_POST_START"
    is KoinIndex -> "KOIN_INDEX"
    is KoinModulesLoad -> "KOIN_MODULES_LOAD"
    is KoinScope -> "KOIN_SCOPE"
    is KoinResolution -> "KOIN_RESOLUTION"
}
