// Stand-in for the host: a server-specific descriptor kind known to an integration.
package com.intellij.javaee.oss.descriptor;

public class JavaeeDescriptor {
}
