// Stand-in for the host: registry keys of the JavaScript debugger.
package com.intellij.javascript.debugger

const val USE_ANY_BREAKPOINT_REGISTRY_OPTION = "js.debugger.use.any.breakpoint"
