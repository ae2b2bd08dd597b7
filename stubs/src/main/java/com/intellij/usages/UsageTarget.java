// Stand-in for the host: what usages are searched for.
package com.intellij.usages;

public interface UsageTarget {
}
