/*
 * Checks the React support in the XML layer. It covers the namespace descriptor that
 * ReactXmlExtension gives for a JSX tag and how ReactXmlElementDescriptor merges its declared
 * attributes with a parent's list. It also covers which tag names count as components, and the JSX
 * Emmet generator with its settings page. Tags are anonymous XmlTag objects answering only a name
 * and a descriptor.
 */
package com.intellij.lang.javascript.frameworks.react;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.psi.xml.XmlTag;
import com.intellij.xml.XmlAttributeDescriptor;
import com.intellij.xml.XmlElementDescriptor;
import com.intellij.xml.XmlExtension;
import com.intellij.xml.XmlNSDescriptor;
import com.intellij.xml.impl.schema.AnyXmlAttributeDescriptor;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** React component and attribute descriptors of JSX tags, as the registered XML extension hands them out. */
class NodeReactTest {
  /**
   * descriptor may be null, as for the child tags whose descriptor the namespace supplies instead.
   */
  private static XmlTag tag(String name, XmlElementDescriptor descriptor) {
    return new XmlTag() {
      @Override
      public String getName() {
        return name;
      }

      @Override
      public XmlElementDescriptor getDescriptor() {
        return descriptor;
      }
    };
  }

  private static XmlAttributeDescriptor attribute(String name) {
    return new XmlAttributeDescriptor() {
      @Override
      public String getName() {
        return name;
      }
    };
  }

  /**
   * Keeps the order of the array, so the merge assertions also check order.
   */
  private static List<String> names(XmlAttributeDescriptor[] descriptors) {
    return Arrays.stream(descriptors).map(XmlAttributeDescriptor::getName).toList();
  }

  @Test
  void theTagsInsideAJsxTagAreDescribedAsReactComponentsOrIntrinsicTags() {
    ReactXmlExtension extension = ExtensionPointName.<XmlExtension>create("com.intellij.xml.xmlExtension")
      .findExtensionOrFail(ReactXmlExtension.class);
    XmlTag app = tag("App", null);
    // The parent tag carries a ReactXmlElementDescriptor for App, and the namespace descriptor is
    // requested with an empty namespace.
    XmlTag parent = tag("App", new ReactXmlElementDescriptor("App", app, null, false));

    XmlNSDescriptor namespace = extension.getNSDescriptor(parent, "", false);
    // The upper-case Button yields a ReactXmlElementDescriptor with mixed content, while div
    // yields a descriptor whose content type is 1.
    XmlElementDescriptor button = namespace.getElementDescriptor(tag("Button", null));
    XmlElementDescriptor div = namespace.getElementDescriptor(tag("div", null));

    assertInstanceOf(ReactXmlElementDescriptor.class, button);
    assertEquals("Button", button.getName());
    assertEquals(XmlElementDescriptor.CONTENT_TYPE_MIXED, button.getContentType());
    assertEquals(1, div.getContentType());
    // without a tag to resolve props against, no attribute is listed and any attribute name is accepted
    assertEquals(0, button.getAttributesDescriptors(null).length);
    assertInstanceOf(AnyXmlAttributeDescriptor.class, button.getAttributeDescriptor("onClick", null));
  }

  @Test
  void declaredAttributesHideTheParentsDashedOrLowerCasedFormsAndClassAndForNeverComeFromTheParent() {
    XmlTag div = tag("div", null);
    ReactXmlElementDescriptor descriptor = new ReactXmlElementDescriptor("div", div, null, false);
    XmlAttributeDescriptor[] declared = {ReactAttributeDescriptor.create("tabIndex", div, false),
      ReactAttributeDescriptor.create("onClick", div, false)};
    XmlAttributeDescriptor[] parent = {attribute("tabindex"), attribute("class"), attribute("for"), attribute("title"),
      attribute("on-click")};

    // tabindex and on-click are dropped because tabIndex and onClick are declared. class and for
    // are dropped anyway. title is kept, after the declared names.
    assertEquals(List.of("tabIndex", "onClick", "title"), names(descriptor.mergeAttributes(declared, parent)));
    // When either side is empty, the other array itself is returned, as assertSame checks.
    assertSame(declared, descriptor.mergeAttributes(declared, XmlAttributeDescriptor.EMPTY));
    assertSame(parent, descriptor.mergeAttributes(XmlAttributeDescriptor.EMPTY, parent));
  }

  @Test
  void componentNamesStartUpperCaseOrWithAnUnderscoreOrAreQualified() {
    // _button passes by its leading underscore and ui.button by its dot. .b fails because the dot
    // comes first, and the empty string and null give false rather than throwing.
    assertTrue(ReactXmlExtension.isComponentName("Button"));
    assertTrue(ReactXmlExtension.isComponentName("_button"));
    assertTrue(ReactXmlExtension.isComponentName("ui.button"));
    assertFalse(ReactXmlExtension.isComponentName("div"));
    assertFalse(ReactXmlExtension.isComponentName(".b"));
    assertFalse(ReactXmlExtension.isComponentName(""));
    assertFalse(ReactXmlExtension.isComponentName(null));
  }
  /** Emmet in JSX as the descriptor registers it: switched on and off through its own settings page. */
  @Test
  void jsxEmmetIsSwitchedOffAndOnThroughItsSettingsPage() {
    // The generator registered under zenCodingGenerator is used, so the page and the option it
    // changes are those of the running plug-in.
    JSXZenCodingGenerator generator =
      ExtensionPointName.<JSXZenCodingGenerator>create("com.intellij.zenCodingGenerator").findExtensionOrFail(JSXZenCodingGenerator.class);
    assertTrue(generator.isEnabled());
    com.intellij.openapi.options.Configurable page = generator.createConfigurable();
    // The first component of the page's panel is taken as the enable checkbox, and reset loads the
    // current setting into it before it is read.
    javax.swing.JPanel panel = (javax.swing.JPanel)page.createComponent();
    page.reset();
    com.intellij.ui.components.JBCheckBox enabled = (com.intellij.ui.components.JBCheckBox)panel.getComponent(0);
    assertTrue(enabled.isSelected());
    // Unchanged, the page reports no modification. Unticking makes it modified, and apply writes
    // the change, so the generator reports disabled and the page is no longer modified.
    assertFalse(page.isModified());
    try {
      enabled.setSelected(false);
      assertTrue(page.isModified());
      page.apply();
      assertFalse(generator.isEnabled());
      assertFalse(page.isModified());
    }
    catch (com.intellij.openapi.options.ConfigurationException e) {
      fail(e);
    }
    finally {
      // Turned back on in finally, so Emmet is enabled again even when an assertion in the block
      // fails.
      JSXEmmetOptions.getInstance().setEmmetEnabled(true);
    }
    // After disposeUIResources the page still reports no modification.
    page.disposeUIResources();
    assertFalse(page.isModified());
  }
}
