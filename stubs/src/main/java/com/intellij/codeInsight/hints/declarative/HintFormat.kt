// Stand-in for the host: how an inlay hint is drawn (nothing is drawn here).
package com.intellij.codeInsight.hints.declarative

class HintFormat
