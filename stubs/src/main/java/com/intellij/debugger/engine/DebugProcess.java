// Stand-in for the host: a running debug session.
package com.intellij.debugger.engine;

import com.intellij.debugger.PositionManager;
import com.intellij.debugger.engine.jdi.VirtualMachineProxy;
import com.intellij.debugger.requests.RequestManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.search.GlobalSearchScope;
import org.jetbrains.annotations.NotNull;

public interface DebugProcess {
  @NotNull Project getProject();

  @NotNull GlobalSearchScope getSearchScope();

  @NotNull VirtualMachineProxy getVirtualMachineProxy();

  @NotNull RequestManager getRequestsManager();

  @NotNull PositionManager getPositionManager();
}
