/*
 * Builds a JspFileImpl whose view lookup returns a fixed Java root for JavaLanguage and null for
 * any other language. It checks that the page's Java class, classes and package name come from
 * that root, and that the page has no implicit imports and no import reference to its class. It
 * also checks that setting the package name throws, and which visit method each kind of visitor
 * receives.
 */
package com.intellij.psi.impl.source.jsp;

import com.intellij.lang.java.JavaLanguage;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.source.jsp.jspJava.JspClass;
import com.intellij.psi.jsp.JavaJspElementVisitor;
import com.intellij.psi.jsp.JspDirectiveKind;
import com.intellij.psi.jsp.JspFile;
import com.intellij.util.IncorrectOperationException;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class JspFileImplTest {
  /**
   * One shared instance, so the identity checks can compare against it.
   */
  private static final JspClass PAGE_CLASS = new JspClass() { };

  private static JspFileImpl page() {
    JspJavaFileImpl javaRoot = new JspJavaFileImpl() {
      @Override public JspClass getJavaClass() { return PAGE_CLASS; }
      @Override public PsiClass @NotNull [] getClasses() { return new PsiClass[]{PAGE_CLASS}; }
      @Override public @NotNull String getPackageName() { return "org.apache.jsp"; }
    };
    // The lambda maps a language to the root of that language's view of the page.
    return new JspFileImpl(language -> language == JavaLanguage.INSTANCE ? javaRoot : null);
  }

  @Test
  void javaMembersComeFromTheJavaView() {
    JspFileImpl page = page();
    assertSame(PAGE_CLASS, page.getJavaClass());
    assertArrayEquals(new PsiClass[]{PAGE_CLASS}, page.getClasses());
    assertEquals("org.apache.jsp", page.getPackageName());
    assertEquals(0, page.getImplicitlyImportedPackages().length);
    assertNull(page.findImportReferenceTo(PAGE_CLASS));
    assertThrows(IncorrectOperationException.class, () -> page.setPackageName("x"));
  }

  @Test
  void jspVisitorsSeeAJspFileAndOthersAFile() {
    JspFileImpl page = page();
    List<String> visited = new ArrayList<>();
    // The JSP visitor gets visitJspFile and the plain visitor gets visitFile; the list records
    // them in the order of the accept calls.
    page.accept(new JavaJspElementVisitor() {
      @Override public void visitJspFile(JspFile file) { visited.add("jsp"); }
    });
    page.accept(new PsiElementVisitor() {
      @Override public void visitFile(@NotNull PsiFile file) { visited.add("file"); }
    });
    assertEquals(List.of("jsp", "file"), visited);
  }

  @Test
  void directivesAreCollectedFromTheRootContext() {
    // No directives are indexed here; the default project takes the page itself as the root.
    assertEquals(0, page().getDirectiveTagsInContext(JspDirectiveKind.PAGE).length);
  }
}
