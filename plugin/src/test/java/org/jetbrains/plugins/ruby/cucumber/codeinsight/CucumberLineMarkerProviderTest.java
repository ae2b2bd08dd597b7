/*
 * Builds the provider directly and feeds it empty anonymous PSI implementations, so only the
 * element's type decides each result.
 */
package org.jetbrains.plugins.ruby.cucumber.codeinsight;

import com.intellij.psi.PsiElement;
import org.jetbrains.plugins.cucumber.psi.GherkinFeature;
import org.jetbrains.plugins.ruby.cucumber.codeinsight.lineMarkers.CucumberLineMarkerProvider;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Cucumber gutter marks: method separators go above Gherkin features; plain elements get no mark. */
class CucumberLineMarkerProviderTest {
  @Test
  void featuresGetSeparatorsAndOtherElementsNothing() {
    CucumberLineMarkerProvider provider = new CucumberLineMarkerProvider();
    assertTrue(provider.isSeparatorAllowed(new GherkinFeature() { }));
    PsiElement plain = new PsiElement() { };
    assertFalse(provider.isSeparatorAllowed(plain));
    // Null is returned, rather than an empty marker.
    assertNull(provider.getLineMarkerInfo(plain));
  }
}
