// Stand-in for the host: starts a server through a Java command line.
package com.intellij.javaee.run.configuration;

public interface JavaCommandLineStartupPolicy {
}
