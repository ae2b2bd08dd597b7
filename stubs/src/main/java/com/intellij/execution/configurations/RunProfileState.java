// Stand-in for the host: the state a run configuration starts from.
package com.intellij.execution.configurations;

public interface RunProfileState {
}
