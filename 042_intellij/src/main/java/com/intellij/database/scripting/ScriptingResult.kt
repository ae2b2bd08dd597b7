package com.intellij.database.scripting

/**
 * The statements of a script, and the whole script text with each statement delimited.
 */
class ScriptingResult(val statements: List<String>, val script: String)
