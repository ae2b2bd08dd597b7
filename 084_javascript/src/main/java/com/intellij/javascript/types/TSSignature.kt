package com.intellij.javascript.types

/**
 * A call signature of a TypeScript object type.
 */
interface TSSignature
