// Stand-in for the host: the debug session implementation.
package com.intellij.debugger.engine;

public abstract class DebugProcessImpl implements DebugProcess {
}
