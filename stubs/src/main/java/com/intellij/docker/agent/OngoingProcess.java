// Stand-in for the host: a running Docker agent operation.
package com.intellij.docker.agent;

public interface OngoingProcess {
}
