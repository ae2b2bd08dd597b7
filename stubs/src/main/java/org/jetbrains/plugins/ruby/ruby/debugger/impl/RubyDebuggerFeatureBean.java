// Stand-in for the host: what the connected Ruby debugger supports.
package org.jetbrains.plugins.ruby.ruby.debugger.impl;

public class RubyDebuggerFeatureBean {
  public boolean isObtainingReturnValuesSupported() {
    return false;
  }
}
