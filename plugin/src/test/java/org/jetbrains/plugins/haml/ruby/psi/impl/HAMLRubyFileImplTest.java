package org.jetbrains.plugins.haml.ruby.psi.impl;

import org.jetbrains.plugins.haml.psi.HAMLFileViewProvider;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The Ruby view of a Haml file belongs to the Haml file's view provider and documents no symbols itself. */
class HAMLRubyFileImplTest {
  @Test
  void theRubyViewUsesTheHamlViewProvider() {
    HAMLFileViewProvider viewProvider = new HAMLFileViewProvider();
    HAMLRubyFileImpl file = new HAMLRubyFileImpl(viewProvider);
    assertSame(viewProvider, file.getViewProvider());
    assertTrue(file.getDocumentationSymbols().isEmpty());
    assertFalse(file.checkHashes());
    assertNull(file.getPresentableLocation());
    assertTrue(file.toString().startsWith("HAMLRubyFile:"));
  }
}
