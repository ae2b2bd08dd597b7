// Stand-in for the host: a token of an Emmet abbreviation.
package com.intellij.codeInsight.template.emmet.tokens;

public abstract class ZenCodingToken {
}
