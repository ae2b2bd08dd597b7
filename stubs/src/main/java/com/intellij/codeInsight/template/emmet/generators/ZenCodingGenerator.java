// Stand-in for the host: turns parsed Emmet abbreviations into the text of one language.
package com.intellij.codeInsight.template.emmet.generators;

public abstract class ZenCodingGenerator {
}
