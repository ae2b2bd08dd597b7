// Stand-in for the host: a content root of a module.
package com.intellij.openapi.roots;

public interface ContentEntry {
}
