// Stand-in for the host: a source of web symbols that a query can restore later through a pointer.
package com.intellij.webSymbols

import com.intellij.model.Pointer

interface WebSymbolsScope {
  fun createPointer(): Pointer<out WebSymbolsScope>
}
