// Stand-in for the host: per-file rules for XML-like tags (tag name references, namespaces, attribute insertion).
package com.intellij.xml;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.source.xml.TagNameReference;
import com.intellij.psi.xml.XmlTag;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class XmlExtension {
  public interface AttributeValuePresentation {
    @NotNull String getPrefix();

    @NotNull String getPostfix();

    default boolean showAutoPopup() {
      return true;
    }
  }

  public abstract boolean isAvailable(PsiFile file);

  public @Nullable TagNameReference createTagNameReference(ASTNode nameElement, boolean startTagFlag) {
    return new TagNameReference(nameElement, startTagFlag);
  }

  /**
   * Always null in this stub, so no namespace descriptor is found; the platform asks the tag
   * itself for the descriptor of the namespace.
   */
  public @Nullable XmlNSDescriptor getNSDescriptor(XmlTag element, String namespace, boolean strict) {
    return null;
  }

  public boolean isCollapsibleTag(XmlTag tag) {
    return false;
  }

  public boolean isRequiredAttributeImplicitlyPresent(XmlTag tag, String attrName) {
    return false;
  }

  public boolean shouldBeInserted(XmlAttributeDescriptor descriptor) {
    return true;
  }

  public @NotNull AttributeValuePresentation getAttributeValuePresentation(@Nullable XmlAttributeDescriptor descriptor,
                                                                          @NotNull String defaultAttributeQuote,
                                                                          @NotNull PsiElement context) {
    return new AttributeValuePresentation() {
      @Override
      public @NotNull String getPrefix() {
        return defaultAttributeQuote;
      }

      @Override
      public @NotNull String getPostfix() {
        return defaultAttributeQuote;
      }
    };
  }
}
