/*
 * Tests the TSX element descriptor support without a parsed file. The provider is taken from the
 * plugin registry, and descriptors are built directly from a proxied tag that answers only its
 * name. The checks cover declining non-JSX tags, attribute lookup with and without a resolved
 * declaration, and content types for component names versus intrinsic names.
 */
package com.intellij.lang.javascript.frameworks.react.tsx;

import com.intellij.lang.javascript.psi.TestElements;
import com.intellij.ide.plugins.PluginDescriptorRegistry;
import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.source.xml.XmlElementDescriptorProvider;
import com.intellij.psi.xml.XmlTag;
import com.intellij.xml.XmlElementDescriptor;
import com.intellij.xml.impl.schema.AnyXmlAttributeDescriptor;
import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class NodeTsxDescriptorTest {
  /** A tag outside JSX (plain HTML or XML). */
  private final XmlTag htmlTag = TestElements.of(XmlTag.class, Map.of("getName", "div"));

  @Test
  void theRegisteredProviderLeavesTagsOutsideJsxToOthers() {
    PluginDescriptorRegistry registry = PluginDescriptorRegistry.getInstance();
    // Instantiates every registered element descriptor provider and keeps the first one of this
    // class; orElseThrow fails the test when none is registered.
    XmlElementDescriptorProvider provider = registry.getExtensions("com.intellij.xml.elementDescriptorProvider").stream()
      .map(registry::getInstance).filter(TypeScriptReactXmlElementDescriptorProvider.class::isInstance)
      .map(XmlElementDescriptorProvider.class::cast).findFirst().orElseThrow();
    assertNull(provider.getDescriptor(htmlTag));
  }

  @Test
  void anUnresolvedTagAcceptsAnyAttributeAndAResolvedOneOnlyItsOwn() {
    PsiElement declaration = TestElements.of(PsiElement.class, Map.of());
    assertInstanceOf(AnyXmlAttributeDescriptor.class,
                     new TypeScriptReactXmlElementDescriptor("div", null, htmlTag, null).getAttributeDescriptor("foo", htmlTag));
    // With a declaration present the lookup is no longer open-ended, so an unknown attribute gets
    // null.
    assertNull(new TypeScriptReactXmlElementDescriptor("div", declaration, htmlTag, null).getAttributeDescriptor("foo", htmlTag));
  }

  @Test
  void componentsAndIntrinsicTagsHaveTheirOwnContentTypes() {
    assertEquals(XmlElementDescriptor.CONTENT_TYPE_ANY, new TypeScriptReactXmlElementDescriptor("MyButton", null, htmlTag, null).getContentType());
    // A lower-case intrinsic name gets content type 1, unlike the capitalised component name
    // above.
    assertEquals(1, new TypeScriptReactXmlElementDescriptor("div", null, htmlTag, null).getContentType());
  }
}
