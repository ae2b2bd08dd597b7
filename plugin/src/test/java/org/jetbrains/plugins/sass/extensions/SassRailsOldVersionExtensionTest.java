/*
 * Checks the Sass extension for the old sass-rails helpers, taken from the SassExtension extension
 * point, so the registered instance is the one tested. It checks the set of custom function names
 * and lookup by exact name, then shows that SassScssFunctionReference resolves a known helper name
 * inside a Sass stylesheet file.
 */
package org.jetbrains.plugins.sass.extensions;

import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;
import org.jetbrains.plugins.scss.psi.SassScssStylesheetFile;
import org.jetbrains.plugins.scss.references.SassScssFunctionReference;
import org.junit.jupiter.api.Test;

import java.util.Set;
import java.util.TreeSet;

import static org.junit.jupiter.api.Assertions.*;

/** The old sass-rails helpers, joined at the Sass extension point, make *_path and *_url known functions. */
class SassRailsOldVersionExtensionTest {
  private final SassRailsOldVersionExtension extension = SassExtension.EP_NAME.findExtensionOrFail(SassRailsOldVersionExtension.class);

  @Test
  void eachAssetKindGetsAPathAndAUrlHelper() {
    Set<String> names = new TreeSet<>();
    for (SassExtensionFunctionInfo function : extension.getCustomFunctions()) names.add(function.getName());
    // Collected into a TreeSet, so this counts distinct names only.
    assertEquals(12, names.size());
    assertTrue(names.containsAll(Set.of("image_path", "image_url", "font_path", "font_url", "javascript_url", "stylesheet_path")));

    assertEquals("audio_url", extension.findCustomFunctionByName("audio_url").getName());
    // Lookup needs the exact full name: a bare kind, another suffix, extra text after the suffix
    // and an unknown kind all give null.
    assertNull(extension.findCustomFunctionByName("image"));
    assertNull(extension.findCustomFunctionByName("image_href"));
    assertNull(extension.findCustomFunctionByName("image_path_2x"));
    assertNull(extension.findCustomFunctionByName("logo_path"));
  }

  @Test
  void aKnownHelperResolvesToTheCallInSassFiles() {
    SassScssStylesheetFile file = new SassScssStylesheetFile() { };
    PsiElement call = new PsiElement() {
      @Override
      public SassScssStylesheetFile getContainingFile() {
        return file;
      }
    };
    // A known helper resolves to the calling element itself, since it has no declaration in the
    // file.
    ResolveResult[] results = SassScssFunctionReference.resolveByName("image_url", call, false);
    assertEquals(1, results.length);
    assertSame(call, results[0].getElement());
    // A name that is not a helper resolves to nothing in the same file.
    assertEquals(0, SassScssFunctionReference.resolveByName("image_link", call, false).length);
  }
}
