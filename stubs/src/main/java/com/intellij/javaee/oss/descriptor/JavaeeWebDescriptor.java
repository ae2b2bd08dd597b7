// Stand-in for the host: a server-specific descriptor of web modules.
package com.intellij.javaee.oss.descriptor;

public class JavaeeWebDescriptor extends JavaeeDescriptor {
}
