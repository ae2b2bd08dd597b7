// Stand-in for the host: a run configuration a producer offers for a place in the code.
package com.intellij.execution.actions;

public abstract class ConfigurationFromContext {
}
