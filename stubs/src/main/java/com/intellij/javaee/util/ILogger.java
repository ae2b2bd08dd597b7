// Stand-in for the host: the log an application-server agent writes to.
package com.intellij.javaee.util;

public interface ILogger {
}
