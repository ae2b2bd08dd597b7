/*
 * Checks how the registered JSX implementation turns a tag into a React component. It also checks
 * how ReactJSXImplementation.withQualifier builds the type of a JSX namespace member from a
 * qualifier type: import types stay import types, named types stay named, and other qualifiers
 * give a qualified reference.
 */
package com.intellij.lang.javascript.frameworks.react;

import com.intellij.lang.javascript.frameworks.jsx.JSXComponent;
import com.intellij.lang.javascript.frameworks.jsx.JSXImplementation;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.JSImportType;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.evaluable.JSQualifiedReferenceType;
import com.intellij.psi.xml.XmlTag;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** JSX tags resolved to React components through the registered JSX implementation, and JSX namespace type names. */
class NodeReactJSXImplementationTest {
  /**
   * The tag overrides only getName.
   */
  private static XmlTag tag(String name) {
    return new XmlTag() {
      @Override
      public String getName() {
        return name;
      }
    };
  }

  @Test
  void aTagThatResolvesToNothingIsAWeakComponentNamedAfterTheTagWithoutProps() {
    // Button resolves to nothing, yet a ReactComponent is still returned, with namespace
    // Button.props, no elements and null props.
    JSXComponent component = JSXImplementation.getComponent(tag("Button"));

    ReactComponent react = assertInstanceOf(ReactComponent.class, component);
    assertEquals("Button.props", react.getNamespace());
    assertTrue(react.getElements().isEmpty());
    assertNull(component.getProps());
  }

  @Test
  void aChildOfAnImportTypeStaysAnImportTypeOfTheInstanceSide() {
    // The qualifier is an import type in the static context. The member type appends .Element to
    // its text and switches to the instance context.
    JSType qualifier = new JSImportType("import(\"preact\").JSX", JSTypeSource.EMPTY, JSTypeContext.STATIC);

    JSType element = ReactJSXImplementation.withQualifier(qualifier, "Element");

    JSImportType importType = assertInstanceOf(JSImportType.class, element);
    assertEquals("import(\"preact\").JSX.Element", importType.getSimpleText());
    assertEquals(JSTypeContext.INSTANCE, importType.getTypeContext());
  }

  @Test
  void aChildOfANamedTypeIsNamedByTheQualifiedTextAndAnyOtherTypeIsAQualifiedReference() {
    JSType named = JSNamedTypeFactory.createType("JSX", JSTypeSource.EMPTY, JSTypeContext.STATIC);

    JSType element = ReactJSXImplementation.withQualifier(named, "Element");
    // A JSQualifiedReferenceType qualifier is neither an import type nor a plain named type, so
    // the result is another qualified reference.
    JSType nested = ReactJSXImplementation.withQualifier(
      new JSQualifiedReferenceType("JSX", named, JSTypeSource.EMPTY), "Element");

    assertEquals("JSX.Element", element.getTypeText());
    assertInstanceOf(JSQualifiedReferenceType.class, nested);
  }
}
