// Stand-in for the host: one found usage of a search target.
package com.intellij.find.usages.api;

public interface Usage {
}
