// Stand-in for the host: a group node of the Find Usages view.
package com.intellij.usages;

public interface UsageGroup {
}
