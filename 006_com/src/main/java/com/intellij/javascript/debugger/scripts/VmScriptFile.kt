package com.intellij.javascript.debugger.scripts

import com.intellij.testFramework.LightVirtualFile
import org.jetbrains.debugger.Script

/**
 * A script the debugged program loaded that has no file in the project: an in-memory file named after the last segment
 * of its URL.
 */
class VmScriptFile(val script: Script) : LightVirtualFile(nameOf(script)) {
  private companion object {
    fun nameOf(script: Script): String = script.url.path.substringAfterLast('/').ifEmpty { script.url.toExternalForm() }
  }
}
