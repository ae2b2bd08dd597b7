// Stand-in for the host: the order in which completion variants are shown.
package com.intellij.codeInsight.completion;

public abstract class CompletionSorter {
}
