// Stand-in for the host: logs the messages a debugger connection sends and receives.
package org.jetbrains.debugger;

public interface MessagingLogger {
}
