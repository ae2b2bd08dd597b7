/*
 * Declares the version 1 usage-statistics group and its single event, which has a name field
 * limited to the listed service ids and a version field.
 */
@file:JvmName("JSServiceCollectorKt")

package com.intellij.lang.javascript.service

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.eventLog.events.EventId2

private const val ID = "typescript.services"
internal val GROUP = EventLogGroup(ID, 1)
/**
 * The collector maps unlisted ids to "other", so that entry must stay in this list.
 */
val allowedValues = listOf(
  "ts",
  "vue",
  "vue-ts",
  "svelte",
  "deno",
  "astro",
  "flow-cli",
  "flow-lsp",
  "other"
)

internal val SERVICE: EventId2<String, String> = GROUP.registerEvent(
  "js.service",
  EventFields.String("name", allowedValues),
  EventFields.Version
)
