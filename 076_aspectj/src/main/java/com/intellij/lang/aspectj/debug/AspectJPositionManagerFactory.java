/*
 * Debugger extension point: the host calls createPositionManager for a debug process and gets an
 * AspectJ-aware manager back.
 */
package com.intellij.lang.aspectj.debug;

import com.intellij.debugger.PositionManager;
import com.intellij.debugger.PositionManagerFactory;
import com.intellij.debugger.engine.DebugProcess;
import org.jetbrains.annotations.NotNull;

/**
 * Gives each debug process the AspectJ position manager.
 */
public class AspectJPositionManagerFactory extends PositionManagerFactory {
  @Override
  public @NotNull PositionManager createPositionManager(@NotNull DebugProcess process) {
    // Built anew on each call.
    return new AspectJPositionManager(process);
  }
}
