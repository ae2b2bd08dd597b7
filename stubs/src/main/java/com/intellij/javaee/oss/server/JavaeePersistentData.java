// Stand-in for the host: the saved settings of an application server (its home and version).
package com.intellij.javaee.oss.server;

public class JavaeePersistentData {
}
