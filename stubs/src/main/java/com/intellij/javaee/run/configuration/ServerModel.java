// Stand-in for the host: the server-specific part of an application-server run configuration.
package com.intellij.javaee.run.configuration;

public interface ServerModel {
}
