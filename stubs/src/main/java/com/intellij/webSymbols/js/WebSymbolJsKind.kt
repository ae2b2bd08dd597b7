// Stand-in for the host: the kinds of JavaScript declarations a web symbol may stand for (its "kind" property).
package com.intellij.webSymbols.js

enum class WebSymbolJsKind {
  Namespace, Class, Interface, Enum, Alias, Module, Type, Function, Method, Variable, Property
}
