package com.intellij.javascript.types

/**
 * A named symbol of a TypeScript type: a property or a declaration.
 */
interface TSSymbol
