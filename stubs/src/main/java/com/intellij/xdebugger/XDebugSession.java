// Stand-in for the host: a debugger session.
package com.intellij.xdebugger;

public interface XDebugSession {
}
