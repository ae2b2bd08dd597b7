// Stand-in for the host: the settings of an inlay-hints provider that has none.
package com.intellij.codeInsight.hints;

public final class NoSettings {
}
