package com.intellij.javascript.nodejs.debug;

import com.intellij.execution.ExecutionException;

import java.net.InetSocketAddress;

import org.jetbrains.annotations.Nullable;

/**
 * A run configuration that Node can be debugged from: the address the debugger attaches to, or null to let the
 * runner pick a free local port.
 */
public interface NodeDebugRunConfiguration {
  @Nullable
  InetSocketAddress getDebugAddress() throws ExecutionException;
}
