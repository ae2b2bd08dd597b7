// Stand-in for the host: adds the parentheses of a completed EL function.
package com.intellij.codeInsight.completion;

import com.intellij.codeInsight.lookup.LookupElement;

public class ELFunctionInsertHandler implements InsertHandler<LookupElement> {
}
