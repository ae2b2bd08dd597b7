// Stand-in for the host: the features of the completion place shared by every item ranked there.
package com.intellij.codeInsight.completion.ml;

public interface ContextFeatures {
}
