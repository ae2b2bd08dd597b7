// Stand-in for the host: an action that may change files (quick fixes and intentions); a marker here.
package com.intellij.codeInsight.intention;

public interface FileModifier {
}
