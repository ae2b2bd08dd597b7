package com.intellij.lang.typescript.tsc.gen

/** A key of an object read from the compiler's answer; implemented by the property enums. */
interface TscObjectProperty
