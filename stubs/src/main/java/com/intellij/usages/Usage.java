// Stand-in for the host: one found usage in the Find Usages view.
package com.intellij.usages;

public interface Usage {
}
