// Stand-in for the host: one variant a completion contributor produced.
package com.intellij.codeInsight.completion;

public class CompletionResult {
}
