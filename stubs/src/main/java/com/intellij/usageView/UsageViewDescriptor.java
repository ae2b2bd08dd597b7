// Stand-in for the host: describes the usages view of a refactoring.
package com.intellij.usageView;

public interface UsageViewDescriptor {
}
