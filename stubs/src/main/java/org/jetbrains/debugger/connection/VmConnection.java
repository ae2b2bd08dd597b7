// Stand-in for the host: a connection to a debugged virtual machine (no real connection here).
package org.jetbrains.debugger.connection;

import org.jetbrains.debugger.Vm;

public abstract class VmConnection<T extends Vm> {
  /** Detaches the debugger from the machine and closes the connection (there is none here). */
  public void detachAndClose() {
  }
}
