/*
 * Runs the normal code-insight highlighting and then removes the results that came from the
 * TypeScript service, so tests only compare the remaining highlights.
 */
package com.intellij.javascript.testFramework

import com.intellij.codeInsight.daemon.impl.HighlightInfo
import com.intellij.testFramework.fixtures.IdeaProjectTestFixture
import com.intellij.testFramework.fixtures.impl.CodeInsightTestFixtureImpl
import com.intellij.testFramework.fixtures.impl.TempDirTestFixtureImpl
import kotlin.text.Regex

class TypeScriptCodeInsightTestFixtureImpl(
  projectFixture: IdeaProjectTestFixture, testFixture: TempDirTestFixtureImpl) : CodeInsightTestFixtureImpl(projectFixture, testFixture) {

  override fun doHighlighting(): List<HighlightInfo> {
    val actualHighlighting = super.doHighlighting()
    // Drops highlights reported by the TypeScript service ("TSnnnn:" codes or "TypeScript-Go:" prefix).
    return actualHighlighting.filter { debugInfo ->
      val description = debugInfo.description
      // Highlights without a description are kept. The pattern is anchored, so "TS2304: Cannot
      // find name" is removed but "Error TS2304:" stays. The Regex is rebuilt for each highlight.
      !(description != null && (Regex("^TS\\d+:").containsMatchIn(description) || description.startsWith("TypeScript-Go:")))
    }
  }
}
