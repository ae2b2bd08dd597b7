// Stand-in for the host: how a browser page's debug process shows its values and frames.
package com.jetbrains.debugger.wip

import com.intellij.javascript.debugger.JavaScriptDebuggerViewSupport

open class BrowserJavaScriptDebuggerViewSupport(process: ChromeDebugProcess) : JavaScriptDebuggerViewSupport()
