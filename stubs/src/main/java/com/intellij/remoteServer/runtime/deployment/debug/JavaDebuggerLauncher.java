// Stand-in for the host: starts the Java debugger (no debugger here).
package com.intellij.remoteServer.runtime.deployment.debug;

public class JavaDebuggerLauncher implements DebuggerLauncher<JavaDebugConnectionData> {
  private static final JavaDebuggerLauncher INSTANCE = new JavaDebuggerLauncher();

  public static JavaDebuggerLauncher getInstance() {
    return INSTANCE;
  }
}
