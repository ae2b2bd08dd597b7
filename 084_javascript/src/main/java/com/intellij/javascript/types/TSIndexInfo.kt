package com.intellij.javascript.types

/**
 * An index signature of a TypeScript object type.
 */
interface TSIndexInfo
