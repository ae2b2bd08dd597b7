// Stand-in for the host: starts a debugger for connection data.
package com.intellij.remoteServer.runtime.deployment.debug;

public interface DebuggerLauncher<D> {
}
