// Stand-in for the host: marks a run configuration whose plain Run action the host does not offer.
package com.intellij.execution.runners;

public interface RunConfigurationWithSuppressedDefaultRunAction {
}
