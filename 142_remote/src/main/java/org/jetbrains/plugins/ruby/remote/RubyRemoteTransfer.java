/*
 * Moves files between the IDE and a remote Ruby interpreter: it uploads helper scripts and
 * refreshes local copies of remote paths described by mappings.
 */
package org.jetbrains.plugins.ruby.remote;

import com.intellij.execution.ExecutionException;
import com.intellij.remote.RemoteSdkException;
import com.intellij.util.PathMappingSettings;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface RubyRemoteTransfer {
  public void uploadHelpers() throws ExecutionException;

  public void updateLocalGemsCopy(@NotNull List<? extends PathMappingSettings.PathMapping> mappings) throws RemoteSdkException;
}
