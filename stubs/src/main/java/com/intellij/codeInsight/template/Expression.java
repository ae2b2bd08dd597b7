// Stand-in for the host: what fills a variable of a live template.
package com.intellij.codeInsight.template;

public abstract class Expression {
}
