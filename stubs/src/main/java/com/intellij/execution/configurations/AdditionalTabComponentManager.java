// Stand-in for the host: adds tabs to a run console.
package com.intellij.execution.configurations;

public interface AdditionalTabComponentManager {
}
