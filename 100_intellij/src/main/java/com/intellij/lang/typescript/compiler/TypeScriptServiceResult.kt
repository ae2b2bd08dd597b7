package com.intellij.lang.typescript.compiler

import com.google.gson.JsonElement

/** The language service's answer to a queue command: its body, null when the answer has none. */
class TypeScriptServiceResult(val body: JsonElement?)
