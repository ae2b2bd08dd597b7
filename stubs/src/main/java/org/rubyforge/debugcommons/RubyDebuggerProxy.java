// Stand-in for the host: the Ruby debugger client's connection to the debugged process.
package org.rubyforge.debugcommons;

import org.rubyforge.debugcommons.model.RubyStepVariant;

import java.util.List;

public class RubyDebuggerProxy {
  public void waitForDebuggerProxyReady() throws RubyDebuggerException {
  }

  public List<RubyStepVariant> getSmartStepIntoVariants() {
    return List.of();
  }
}
