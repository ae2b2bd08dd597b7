// Stand-in for the host: builds command lines for processes on a remote SDK's machine.
package com.jetbrains.plugins.remotesdk;

import com.intellij.util.AbstractPathMapper;

import java.util.List;

public final class RemoteProcessUtil {
  private RemoteProcessUtil() {
  }

  /** Each item that starts with a mapped local path gets the remote path instead. */
  public static String[] buildRemoteCommand(AbstractPathMapper pathMapper, List<String> commandLine) {
    return commandLine.stream().map(pathMapper::convertToRemote).toArray(String[]::new);
  }
}
