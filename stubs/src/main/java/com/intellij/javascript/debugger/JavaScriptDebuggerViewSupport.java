// Stand-in for the host: how a JavaScript debug process shows its values and frames.
package com.intellij.javascript.debugger;

public class JavaScriptDebuggerViewSupport {
}
