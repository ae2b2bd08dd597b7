// Stand-in for the host: the settings of a remote server.
package com.intellij.remoteServer.configuration;

public abstract class ServerConfiguration {
}
