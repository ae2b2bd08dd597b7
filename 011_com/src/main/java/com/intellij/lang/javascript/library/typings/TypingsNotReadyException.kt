package com.intellij.lang.javascript.library.typings

/**
 * The external definitions of a package cannot be looked up yet.
 */
class TypingsNotReadyException(message: String) : Exception(message)
