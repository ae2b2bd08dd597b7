/*
 * Adds to related-file navigation for an XML or HTML file the files that its script elements load
 * through src attributes. fillRelatedFiles walks every attribute in the file and resolves each
 * reference in a matching attribute value. Each resolved target that is a file goes into the
 * caller's set.
 */
package com.intellij.lang.javascript.navigation;

import com.intellij.navigation.RelatedToHtmlFilesContributor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.XmlRecursiveElementVisitor;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlFile;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class JSRelatedFilesContributor extends RelatedToHtmlFilesContributor {
  public void fillRelatedFiles(@NotNull XmlFile xmlFile, @NotNull final Set<PsiFile> resultSet) {
    xmlFile.accept(new XmlRecursiveElementVisitor(true) {
      public void visitXmlAttribute(final XmlAttribute attribute) {
        // Only a src attribute on an element named script counts, and a src with no value element
        // is skipped.
        if ("script".equals(attribute.getParent().getName()) && "src".equals(attribute.getName())) {
          XmlAttributeValue valueElement = attribute.getValueElement();
          if (valueElement == null) return;

          for (PsiReference reference : valueElement.getReferences()) {
            if (reference instanceof PsiPolyVariantReference) {
              // Poly-variant references may resolve to several targets, and each file among them
              // is added. Because the result is a set, a file reached twice is kept once.
              ResolveResult[] results = ((PsiPolyVariantReference)reference).multiResolve(false);
              for (ResolveResult result : results) {
                PsiElement resolvedElement = result.getElement();
                if (resolvedElement instanceof PsiFile) {
                  resultSet.add((PsiFile)resolvedElement);
                }
              }
            } else {
              PsiElement resolvedElement = reference.resolve();
              if (resolvedElement instanceof PsiFile) {
                resultSet.add((PsiFile)resolvedElement);
              }
            }
          }
        }
      }
    });
  }

  public String getGroupName() {
    return "JavaScript";
  }
}
