// Stand-in for the host: the debugger's view of the debugged VM.
package com.intellij.debugger.engine.jdi;

import com.sun.jdi.ReferenceType;
import org.jetbrains.annotations.NotNull;

import java.util.List;

public interface VirtualMachineProxy {
  @NotNull List<ReferenceType> classesByName(@NotNull String name);

  @NotNull List<ReferenceType> nestedTypes(@NotNull ReferenceType refType);
}
