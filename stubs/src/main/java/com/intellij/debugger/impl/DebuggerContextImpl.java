// Stand-in for the host: the Java debugger's current context (process, thread, frame).
package com.intellij.debugger.impl;

public class DebuggerContextImpl {
}
