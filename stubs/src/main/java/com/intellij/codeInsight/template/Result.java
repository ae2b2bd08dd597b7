// Stand-in for the host: the value a live-template expression calculates.
package com.intellij.codeInsight.template;

public interface Result {
}
