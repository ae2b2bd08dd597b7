// Stand-in for the host: the base interface of a cloud agent.
package com.intellij.remoteServer.agent.util;

import java.util.List;

public interface CloudAgentBase {
  /** The applications the server holds. */
  List<? extends CloudRemoteApplication> getApplications();
}
