/*
 * Holds a file, a range and a mutable forceReturnType flag for an element-type request, with copy
 * and value-based equality.
 */
package com.intellij.lang.typescript.compiler.languageService.protocol.commands

internal class TypeScriptGetElementTypeRequestArgs(file: String?, val range: Range) : TypeScriptFileObject(file) {

  var forceReturnType: Boolean = false

  fun copy(): TypeScriptGetElementTypeRequestArgs {
    // The flag is not a constructor parameter, so copy has to set it on the new instance after
    // building it from file.path and range.copy().
    val newArgs = TypeScriptGetElementTypeRequestArgs(file.path, range.copy())

    newArgs.forceReturnType = forceReturnType

    return newArgs
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false
    // Both equals and hashCode start from the superclass result and then add range and
    // forceReturnType, which keeps the two consistent.
    if (!super.equals(other)) return false

    other as TypeScriptGetElementTypeRequestArgs

    if (range != other.range) return false
    if (forceReturnType != other.forceReturnType) return false

    return true
  }

  override fun hashCode(): Int {
    var result = super.hashCode()
    result = 31 * result + range.hashCode()
    result = 31 * result + forceReturnType.hashCode()
    return result
  }


}
