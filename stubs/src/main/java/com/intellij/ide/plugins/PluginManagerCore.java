// Stand-in for the host: how the running plug-ins were started.
package com.intellij.ide.plugins;

public final class PluginManagerCore {
  private PluginManagerCore() {
  }

  public static boolean isRunningFromSources() {
    return false;
  }
}
