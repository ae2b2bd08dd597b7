/*
 * Tests the calculator that turns a JSX attribute into indexing data. Tags and attributes are
 * anonymous subclasses that override only their name, plus the parent for attributes, so the
 * calculator sees just those. accepts separates XML attributes from other holders. calculate gives
 * one implicit property under "<tag>.props" for a component tag such as Foo, and null for an
 * intrinsic tag such as div or for an attribute with no parent.
 */
package com.intellij.lang.javascript.psi;

import com.intellij.lang.javascript.psi.e4x.impl.JSXmlAttributeImpl;
import com.intellij.lang.javascript.psi.ecma6.impl.JSXXmlLiteralExpressionImpl;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.stubs.JSElementIndexingData;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.stubs.impl.JSImplicitElementImpl;
import com.intellij.psi.xml.XmlTag;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A JSX attribute on a component tag is indexed as an optional, minor public property of the component's props.
 */
class CoreJSXmlAttributeIndexingDataCalculatorTest {
  private final JSXmlAttributeIndexingDataCalculator calculator = new JSXmlAttributeIndexingDataCalculator();

  /**
   * Only the tag name is overridden; the tag has no AST behind it.
   */
  private static JSXXmlLiteralExpressionImpl tag(String name) {
    return new JSXXmlLiteralExpressionImpl() {
      @Override
      public String getName() {
        return name;
      }
    };
  }

  /**
   * Passing null as the parent builds an attribute that sits in no JSX tag.
   */
  private static JSXmlAttributeImpl attribute(String name, XmlTag parent) {
    return new JSXmlAttributeImpl() {
      @Override
      public String getName() {
        return name;
      }

      @Override
      public XmlTag getParent() {
        return parent;
      }
    };
  }

  @Test
  void acceptsOnlyXmlAttributes() {
    assertTrue(calculator.accepts(attribute("bar", tag("Foo"))));
    assertFalse(calculator.accepts(new JSIndexingDataHolder() {}));
  }

  @Test
  void attributeOfComponentTagBecomesOptionalPropsProperty() {
    JSXmlAttributeImpl attribute = attribute("bar", tag("Foo"));
    JSElementIndexingData data = calculator.calculate(attribute);
    assertNotNull(data);
    assertEquals(1, data.getImplicitElements().size());
    // For the attribute bar on the tag Foo there is exactly one element: named bar, in the
    // namespace Foo.props, optional, of minor importance, a public property.
    JSImplicitElementImpl element = (JSImplicitElementImpl)data.getImplicitElements().iterator().next();
    assertEquals("bar", element.getName());
    assertEquals("Foo.props", element.getNamespace().getQualifiedName());
    assertTrue(element.isOptional());
    assertTrue(element.hasMinorImportance());
    assertEquals(JSImplicitElement.Type.Property, element.getType());
    assertEquals(JSAttributeList.AccessType.PUBLIC, element.getAccessType());
    // The element's parent is the attribute itself, which links the index entry back to its
    // source.
    assertSame(attribute, element.getParent());
  }

  @Test
  void intrinsicTagOrNonJsxParentGivesNothing() {
    // An intrinsic tag and a missing parent both give null instead of empty data.
    assertNull(calculator.calculate(attribute("id", tag("div"))));
    assertNull(calculator.calculate(attribute("id", null)));
  }
}
