// Stand-in for the host: the debugger side of one debug session.
package com.intellij.xdebugger;

public abstract class XDebugProcess {
}
