// Stand-in for the host: marks an intention or fix that is listed after the others.
package com.intellij.codeInsight.intention;

public interface LowPriorityAction {
}
