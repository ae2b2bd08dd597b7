// Stand-in for the host: a debugged virtual machine.
package org.jetbrains.debugger;

import java.util.Collections;
import java.util.List;

public interface Vm {
  /** The machines started by this one (workers, child processes); none here. */
  default List<Vm> getChildVMs() {
    return Collections.emptyList();
  }
}
