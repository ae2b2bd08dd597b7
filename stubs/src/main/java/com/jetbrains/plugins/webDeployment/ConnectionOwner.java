// Stand-in for the host: owns the connections a transfer opens.
package com.jetbrains.plugins.webDeployment;

public interface ConnectionOwner {
}
