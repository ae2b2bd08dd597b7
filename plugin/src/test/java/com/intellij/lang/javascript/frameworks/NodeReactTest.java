package com.intellij.lang.javascript.frameworks;

import com.intellij.lang.javascript.frameworks.react.references.ReactDynamicContextProvider;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.paths.DynamicContextProvider;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** React path references: the public-URL placeholder a path starts with is skipped. */
class NodeReactTest {
  private static DynamicContextProvider provider() {
    return ExtensionPointName.<DynamicContextProvider>create("com.intellij.dynamicContextProvider")
      .findExtensionOrFail(ReactDynamicContextProvider.class);
  }

  @Test
  void aPathStartingWithThePublicUrlPlaceholderStartsAfterIt() {
    DynamicContextProvider provider = provider();
    assertEquals(12, provider.getOffset(null, 0, "%PUBLIC_URL%/logo.png"));
    // the placeholder must stand at the given offset, e.g. after the opening quote
    assertEquals(13, provider.getOffset(null, 1, "\"%PUBLIC_URL%/logo.png\""));
    assertEquals(0, provider.getOffset(null, 0, "\"%PUBLIC_URL%/logo.png\""));
    // a plain path, a placeholder further on, or no text leave the offset as it was
    assertEquals(1, provider.getOffset(null, 1, "\"/logo.png\""));
    assertEquals(0, provider.getOffset(null, 0, "img/%PUBLIC_URL%"));
    assertEquals(5, provider.getOffset(null, 5, null));
  }
}
