// Stand-in for the host: where a Java debugger attaches.
package com.intellij.remoteServer.runtime.deployment.debug;

public interface JavaDebugConnectionData {
}
