// Stand-in for the host: changes the text after a completion item is chosen.
package com.intellij.codeInsight.completion;

public interface InsertHandler<T> {
}
