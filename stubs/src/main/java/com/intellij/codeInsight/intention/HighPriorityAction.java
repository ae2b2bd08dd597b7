// Stand-in for the host: marks an intention or fix that is listed before the others.
package com.intellij.codeInsight.intention;

public interface HighPriorityAction {
}
