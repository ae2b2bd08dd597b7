// Stand-in for the host: the settings page of a remote server.
package com.intellij.remoteServer;

import com.intellij.openapi.options.UnnamedConfigurable;

public abstract class RemoteServerConfigurable implements UnnamedConfigurable {
}
