// Stand-in for the host: a port binding as prepared: where the port is reachable here and on the target.
package com.intellij.execution.target;

import org.jetbrains.annotations.NotNull;

public record ResolvedPortBinding(@NotNull HostPort localEndpoint, @NotNull HostPort targetEndpoint) {
}
