// Stand-in for the host: a parser of Emmet abbreviations.
package com.intellij.codeInsight.template.emmet;

public abstract class EmmetParser {
}
