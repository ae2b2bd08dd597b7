// Stand-in for the host: the base interface of a cloud agent.
package com.intellij.remoteServer.agent.util;

public interface CloudAgentBase {
}
