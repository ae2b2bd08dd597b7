// Stand-in for the host: completes text typed into a field.
package com.intellij.util.textCompletion;


public interface TextCompletionProvider {
}
