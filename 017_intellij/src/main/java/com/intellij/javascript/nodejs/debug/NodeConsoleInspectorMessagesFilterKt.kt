/*
 * Prefixes that the inspector message filter looks for, joined in `PREFIXES` for one search per
 * line.
 */
package com.intellij.javascript.nodejs.debug

internal const val SKIP_PREFIX = "[IntelliJ is searching for port] "
internal const val DEBUGGER_LISTENING_PREFIX = "Debugger listening on"
internal const val FOR_HELP_PREFIX = "For help"

internal val PREFIXES = listOf(SKIP_PREFIX, DEBUGGER_LISTENING_PREFIX, FOR_HELP_PREFIX)
