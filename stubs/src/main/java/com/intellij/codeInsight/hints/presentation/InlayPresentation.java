// Stand-in for the host: what an inlay hint shows (its toString() is the shown text here).
package com.intellij.codeInsight.hints.presentation;

public interface InlayPresentation {
}
