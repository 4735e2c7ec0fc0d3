/*
 * Maps raw integer start-type and start-reason codes to timeline enums and decides how a cold
 * startup's duration is obtained. resolveColdStartupEmission tries three sources in order: the OS
 * verdict's duration, then a launch anchor when boot importance shows no visible UI, and finally
 * the first-frame time measured from zero. It returns null when the chosen source lacks the value
 * it needs.
 */
package io.ellarix.sdk.core

import io.ellarix.data.timeline.StartupLaunchSource
import io.ellarix.data.timeline.StartupReason
import io.ellarix.data.timeline.StartupType

private const val START_TYPE_UNSET = 0
private const val START_TYPE_COLD = 1
private const val START_TYPE_WARM = 2
private const val START_TYPE_HOT = 3

private const val START_REASON_ALARM = 0
private const val START_REASON_BACKUP = 1
private const val START_REASON_BOOT_COMPLETE = 2
private const val START_REASON_BROADCAST = 3
private const val START_REASON_CONTENT_PROVIDER = 4
private const val START_REASON_JOB = 5
private const val START_REASON_LAUNCHER = 6
private const val START_REASON_LAUNCHER_RECENTS = 7
private const val START_REASON_OTHER = 8
private const val START_REASON_PUSH = 9
private const val START_REASON_SERVICE = 10
private const val START_REASON_START_ACTIVITY = 11

/**
 * Unset (0) and any unrecognised code both give null, so no guessed type is reported; for example
 * 2 gives WARM and 7 gives null.
 */
internal fun mapStartType(rawType: Int): StartupType? = when (rawType) {
    START_TYPE_COLD -> StartupType.COLD
    START_TYPE_WARM -> StartupType.WARM
    START_TYPE_HOT -> StartupType.HOT
    START_TYPE_UNSET -> null
    else -> null
}

/**
 * Several codes share one bucket: recents and start-activity become FOREGROUND_OTHER, while backup
 * and other become HEADLESS_OTHER. An unmatched code such as 12 gives UNKNOWN, never null.
 */
internal fun mapStartReason(rawReason: Int): StartupReason = when (rawReason) {
    START_REASON_LAUNCHER -> StartupReason.LAUNCHER
    START_REASON_LAUNCHER_RECENTS -> StartupReason.FOREGROUND_OTHER
    START_REASON_START_ACTIVITY -> StartupReason.FOREGROUND_OTHER
    START_REASON_BOOT_COMPLETE -> StartupReason.BOOT_COMPLETE
    START_REASON_PUSH -> StartupReason.PUSH
    START_REASON_ALARM -> StartupReason.ALARM
    START_REASON_SERVICE -> StartupReason.SERVICE
    START_REASON_BROADCAST -> StartupReason.BROADCAST
    START_REASON_CONTENT_PROVIDER -> StartupReason.CONTENT_PROVIDER
    START_REASON_JOB -> StartupReason.JOB
    START_REASON_BACKUP -> StartupReason.HEADLESS_OTHER
    START_REASON_OTHER -> StartupReason.HEADLESS_OTHER
    else -> StartupReason.UNKNOWN
}

/** Importance values above 200 (`IMPORTANCE_VISIBLE`) mean the process had no visible UI. */
internal const val IMPORTANCE_HEADLESS_THRESHOLD: Int = 200

/**
 * The comparison is strict, so 200 counts as visible and 201 as headless.
 */
internal fun isHeadlessImportance(importance: Int): Boolean = importance > IMPORTANCE_HEADLESS_THRESHOLD

internal fun resolveColdStartupEmission(
    firstFrameMs: Double,
    launchSource: StartupLaunchSource?,
    osVerdict: OsStartupVerdict?,
    bootImportance: Int?,
    launchAnchorMonotonicMs: Double?,
): StartupEmissionParams? {
    // A verdict without a duration drops the emission instead of falling through to the other
    // paths.
    if (osVerdict != null) {
        val durationMs = osVerdict.durationMs ?: return null
        // Process start is worked back from the frame: with firstFrameMs 1500 and duration 900 it
        // is 600. A null verdict type defaults to COLD.
        return StartupEmissionParams(
            processStartMs = firstFrameMs - durationMs,
            firstFrameMs = firstFrameMs,
            durationMs = durationMs,
            launchSource = launchSource,
            type = osVerdict.type ?: StartupType.COLD,
            startReason = osVerdict.reason,
            launchAnchorMonotonicMs = null,
            rawStartTypeCode = osVerdict.rawTypeCode,
            rawStartReasonCode = osVerdict.rawReasonCode,
            bootImportance = bootImportance,
        )
    }

    // A null importance counts as visible and leads to the final fallback.
    val isHeadlessAtBoot = bootImportance != null && isHeadlessImportance(bootImportance)
    if (isHeadlessAtBoot) {
        if (launchAnchorMonotonicMs == null) return null
        // Clamping stops the duration going negative: with frame 800 and anchor 1000 it becomes 0,
        // and processStartMs becomes 800.
        val durationMs = (firstFrameMs - launchAnchorMonotonicMs).coerceAtLeast(0.0)
        return StartupEmissionParams(
            processStartMs = firstFrameMs - durationMs,
            firstFrameMs = firstFrameMs,
            durationMs = durationMs,
            launchSource = launchSource,
            type = StartupType.WARM,
            startReason = StartupReason.HEADLESS_OTHER,
            launchAnchorMonotonicMs = launchAnchorMonotonicMs,
            rawStartTypeCode = null,
            rawStartReasonCode = null,
            bootImportance = bootImportance,
        )
    }

    // With no other source, the frame time itself is the duration from zero: firstFrameMs 1200
    // gives duration 1200 and processStartMs 0.
    return StartupEmissionParams(
        processStartMs = 0.0,
        firstFrameMs = firstFrameMs,
        durationMs = firstFrameMs.coerceAtLeast(0.0),
        launchSource = launchSource,
        type = StartupType.COLD,
        startReason = null,
        launchAnchorMonotonicMs = null,
        rawStartTypeCode = null,
        rawStartReasonCode = null,
        bootImportance = bootImportance,
    )
}
