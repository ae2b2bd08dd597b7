package org.jetbrains.plugins.scss.psi;

import com.intellij.lang.Language;
import com.intellij.psi.tree.IStubFileElementType;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Each Sass language's file type has its own external id, and stubs are versioned above the base. */
class SassScssFileElementTypeTest {
  @Test
  void externalIdAndStubVersionFollowTheLanguage() {
    Language sass = new Language("Sass") { };
    SassScssFileElementType type = new SassScssFileElementType(sass);
    assertEquals("FILE:Sass", type.toString());
    assertEquals("Sass.file", type.getExternalId());
    assertEquals(new IStubFileElementType("base", sass).getStubVersion() + 28, type.getStubVersion());
  }
}
