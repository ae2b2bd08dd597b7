/*
 * Gives JSRelatedFilesContributor an XmlFile whose children are five hand-made attributes and
 * checks which files it collects. The expected set keeps only files resolved from src attributes
 * of script tags. ref makes a reference with one target, poly a multi-target reference whose
 * resolve returns null, and attribute an attribute owned by a named tag, with no value element
 * when no references are given.
 */
package com.intellij.lang.javascript.navigation;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.*;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;

import java.util.HashSet;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class JSRelatedFilesContributorTest {
  /**
   * Each is a separate anonymous instance compared by identity, so the expected set matches them
   * one for one.
   */
  private static final PsiFile A = new PsiFile() { };
  private static final PsiFile B = new PsiFile() { };
  private static final PsiFile C = new PsiFile() { };

  private static PsiReference ref(PsiElement target) {
    return new PsiReference() {
      @Override
      public @NotNull PsiElement getElement() {
        return target;
      }

      @Override
      public @NotNull TextRange getRangeInElement() {
        return TextRange.EMPTY_RANGE;
      }

      @Override
      public PsiElement resolve() {
        return target;
      }
    };
  }

  /**
   * resolve returns null, so A and B can be reached only through multiResolve, and collecting them
   * shows the multiple results are read.
   */
  private static PsiReference poly(PsiElement... targets) {
    return new PsiPolyVariantReference() {
      @Override
      public ResolveResult @NotNull [] multiResolve(boolean incompleteCode) {
        ResolveResult[] results = new ResolveResult[targets.length];
        for (int i = 0; i < targets.length; i++) {
          PsiElement target = targets[i];
          // Each result wraps one target, including the non-file element, which must be dropped.
          results[i] = () -> target;
        }
        return results;
      }

      @Override
      public @NotNull PsiElement getElement() {
        return A;
      }

      @Override
      public @NotNull TextRange getRangeInElement() {
        return TextRange.EMPTY_RANGE;
      }

      @Override
      public PsiElement resolve() {
        return null;
      }
    };
  }

  private static XmlAttribute attribute(String tagName, String name, PsiReference... refs) {
    XmlTag tag = new XmlTag() {
      @Override
      public @NotNull String getName() {
        return tagName;
      }
    };
    // With no references the value element is null, as for an attribute written without a value.
    XmlAttributeValue value = refs.length == 0 ? null : new XmlAttributeValue() {
      @Override
      public PsiReference @NotNull [] getReferences() {
        return refs;
      }
    };
    return new XmlAttribute() {
      @Override
      public @NotNull String getName() {
        return name;
      }

      @Override
      public XmlTag getParent() {
        return tag;
      }

      @Override
      public XmlAttributeValue getValueElement() {
        return value;
      }
    };
  }

  @Test
  void collectsTheFilesThatScriptSourcesResolveTo() {
    PsiElement notAFile = new PsiElement() { };
    // From the top: a poly reference, two single references, a script src with no value, a script
    // attribute other than src, and an img src. C appears only in the last two, so its absence
    // shows that both the tag name and the attribute name are checked.
    PsiElement[] attributes = {
      attribute("script", "src", poly(A, notAFile, B)),
      attribute("script", "src", ref(A), ref(notAFile)),
      attribute("script", "src"),
      attribute("script", "type", ref(C)),
      attribute("img", "src", ref(C)),
    };
    XmlFile html = new XmlFile() {
      @Override
      public PsiElement @NotNull [] getChildren() {
        return attributes;
      }
    };
    Set<PsiFile> related = new HashSet<>();
    new JSRelatedFilesContributor().fillRelatedFiles(html, related);
    // A resolves in two attributes but is held once, as a Set keeps no duplicates.
    assertEquals(Set.of(A, B), related);
  }
}
