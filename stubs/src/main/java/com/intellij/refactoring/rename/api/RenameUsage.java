// Stand-in for the host: a place that changes when a target is renamed.
package com.intellij.refactoring.rename.api;

public interface RenameUsage {
}
