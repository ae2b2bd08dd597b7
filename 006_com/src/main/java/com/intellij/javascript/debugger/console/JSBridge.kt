package com.intellij.javascript.debugger.console

/** The object a [ConsoleHtmlPanel] hands to its page (as `window.JSBridge`) for the page's calls back into the console. */
interface JSBridge
