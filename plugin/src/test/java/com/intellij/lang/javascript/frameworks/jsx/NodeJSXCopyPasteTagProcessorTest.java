package com.intellij.lang.javascript.frameworks.jsx;

import com.intellij.codeInsight.editorActions.CopyPastePreProcessor;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.psi.PsiElement;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlTag;
import com.intellij.xml.XmlAttributeDescriptor;
import com.intellij.xml.XmlElementDescriptor;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The later JSX paste processor: which pasted HTML attributes it renames to their JSX names. */
class NodeJSXCopyPasteTagProcessorTest {
  private static JSXCopyPasteTagProcessor processor() {
    return ExtensionPointName.<CopyPastePreProcessor>create("com.intellij.copyPastePreProcessor")
      .findExtensionOrFail(JSXCopyPasteTagProcessor.class);
  }

  private static XmlAttributeDescriptor attributeDescriptor(String name) {
    return new XmlAttributeDescriptor() {
      @Override
      public String getName() {
        return name;
      }
    };
  }

  /** A tag whose descriptor (null: none) knows the given attribute names, holding the given attributes and subtags. */
  private static XmlTag tag(String name, String[] known, String[] attributes, XmlTag... subTags) {
    return new XmlTag() {
      private final XmlTag self = this;
      private final XmlAttribute[] myAttributes = java.util.Arrays.stream(attributes).map(a -> new XmlAttribute() {
        @Override
        public String getName() {
          return a;
        }

        @Override
        public XmlTag getParent() {
          return self;
        }
      }).toArray(XmlAttribute[]::new);

      @Override
      public String getName() {
        return name;
      }

      @Override
      public XmlAttribute[] getAttributes() {
        return myAttributes;
      }

      @Override
      public PsiElement[] getChildren() {
        return subTags;
      }

      @Override
      public XmlElementDescriptor getDescriptor() {
        return known == null ? null : new XmlElementDescriptor() {
          @Override
          public XmlAttributeDescriptor[] getAttributesDescriptors(XmlTag context) {
            return java.util.Arrays.stream(known).map(NodeJSXCopyPasteTagProcessorTest::attributeDescriptor)
              .toArray(XmlAttributeDescriptor[]::new);
          }
        };
      }
    };
  }

  @Test
  void htmlAttributesTakeTheCamelCaseNameTheirTagKnows() {
    XmlTag button = tag("Button", new String[]{"onClick"}, new String[]{"onclick"});
    XmlTag span = tag("span", null, new String[]{"tabindex"});
    XmlTag div = tag("div", new String[]{"onClick", "tabIndex", "id", "custom"},
                     new String[]{"onclick", "TABINDEX", "ID", "id", "custom", "unknown"}, button, span);

    List<JSXCopyPasteTagProcessor.AttributeToReplace> renames = processor().collectAttributes(div);

    // onclick and TABINDEX match camel-case names; ID matches an all-lowercase one and stays; id and custom are
    // already right; unknown is not known to the tag and no custom mapping names it; the component Button and
    // the span without a descriptor are not looked at
    assertEquals(List.of("onclick->onClick@div", "TABINDEX->tabIndex@div"),
                 renames.stream().map(r -> r.getOldName() + "->" + r.getNewName() + "@" + r.getTagName()).toList());
  }
}
