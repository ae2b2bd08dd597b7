/*
 * Presents a JSP file as a Java file by handing most Java-file queries (classes, package, imports,
 * language level) to the Java-language tree held by the same view provider. That tree is fetched
 * again on each call rather than stored. Directive lookup gathers tags from the file's root
 * context file and from each file it includes, recursively. Setting the package is refused, and
 * the module declaration and the single-class, on-demand and implicit import queries return null
 * or empty results. Declaration resolution adds a script-support pass only for JSPX files, and
 * only after the inherited pass lets processing continue.
 */
package com.intellij.psi.impl.source.jsp;

import com.intellij.jsp.index.JspDirectiveCollector;
import com.intellij.lang.StdLanguages;
import com.intellij.lang.java.JavaLanguage;
import com.intellij.lang.jsp.JspxFileViewProvider;
import com.intellij.openapi.project.Project;
import com.intellij.pom.java.LanguageLevel;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiImportList;
import com.intellij.psi.PsiJavaCodeReferenceElement;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiJavaModule;
import com.intellij.psi.PsiPackageStatement;
import com.intellij.psi.ResolveState;
import com.intellij.psi.codeStyle.JavaCodeStyleManager;
import com.intellij.psi.impl.source.html.ScriptSupportUtil;
import com.intellij.psi.impl.source.jsp.jspJava.JspClass;
import com.intellij.psi.jsp.BaseJspFile;
import com.intellij.psi.jsp.JavaJspElementVisitor;
import com.intellij.psi.jsp.JspDirectiveKind;
import com.intellij.psi.jsp.JspFile;
import com.intellij.psi.jsp.JspUtil;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.ArrayUtil;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.Processor;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JspFileImpl extends BaseJspFileImpl implements JspFile, PsiJavaFile {
  public JspFileImpl(@NotNull JspxFileViewProvider viewProvider) {
    super(viewProvider);
  }

  /**
   * Visitors that know about Java JSP files get the dedicated visitJspFile callback; any other
   * visitor sees this as a plain file.
   */
  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof JavaJspElementVisitor) {
      ((JavaJspElementVisitor)visitor).visitJspFile(this);
    } else {
      visitor.visitFile(this);
    }
  }

  @Override
  public @NotNull JspClass getJavaClass() {
    JspJavaFileImpl psiFile = getJavaRoot();
    JspClass javaClass = psiFile.getJavaClass();
    return javaClass;
  }

  /**
   * Casts the view provider's Java-language tree to JspJavaFileImpl; every delegating method below
   * goes through this lookup.
   */
  private JspJavaFileImpl getJavaRoot() {
    return (JspJavaFileImpl)getViewProvider().getPsi(JavaLanguage.INSTANCE);
  }

  @Override
  protected <T extends BaseJspFile> void visitAllIncludedFilesRecursively(final T jspFile, final Processor<T> processor) {
    JspUtil.visitAllIncludedFilesRecursively(jspFile, processor, true);
  }

  @Override
  public XmlTag[] getDirectiveTagsInContext(final JspDirectiveKind jspDirectiveKind) {
    return getTags(jspDirectiveKind, this);
  }

  /**
   * Static, so it can be called for any BaseJspFile, not just this class. The result lists
   * directives of the requested kind from the scanned file first, then from the files reached by
   * the recursive include visit.
   */
  public static @NotNull XmlTag[] getTags(final JspDirectiveKind jspDirectiveKind,
                                   final BaseJspFile file) {
    final List<XmlTag> directives = new ArrayList<>();
    // The processor always returns true, so the include traversal is never cut short by it.
    Processor<BaseJspFile> processor = jspFile -> {
      directives.addAll(JspDirectiveCollector.collectDirectives(jspFile, jspDirectiveKind));
      return true;
    };

    final Project project = file.getProject();
    // In the default project no context manager is consulted, so only the given file is scanned
    // and its includes are not visited.
    if (project.isDefault()) {
      processor.process(file);
    }
    else {
      final JspContextManager jspContextManager = JspContextManager.getInstance(project);
      // Collection starts from the root context file that the manager reports, which need not be
      // the file that was passed in.
      final BaseJspFile rootFile = jspContextManager.getRootContextFile(file);
      processor.process(rootFile);
      JspUtil.visitAllIncludedFilesRecursively(rootFile,processor, true);
    }

    // When no directives are found, this gives an empty array, never null.
    return directives.toArray(new XmlTag[0]);
  }

  @Override
  public PsiClass @NotNull[] getClasses() {
    return getJavaRoot().getClasses();
  }

  @Override
  public @Nullable PsiPackageStatement getPackageStatement() {
    return getJavaRoot().getPackageStatement();
  }

  @Override
  public @NotNull String getPackageName() {
    return getJavaRoot().getPackageName();
  }

  /**
   * Always throws, whatever name is passed, because the package of a JSP file cannot be set here.
   */
  @Override
  public void setPackageName(final String packageName) throws IncorrectOperationException {
    throw new IncorrectOperationException("Cannot set package name for jsp files");
  }

  @Override
  public @Nullable PsiImportList getImportList() {
    return getJavaRoot().getImportList();
  }

  /**
   * Returns whatever the code style manager's addImport reports, with this file as the target.
   */
  @Override
  public boolean importClass(final PsiClass aClass) {
    return JavaCodeStyleManager.getInstance(getProject()).addImport(this, aClass);
  }

  @Override
  @NotNull
  public String[] getImplicitlyImportedPackages() {
    return ArrayUtil.EMPTY_STRING_ARRAY;
  }

  @Override
  public PsiJavaCodeReferenceElement @NotNull[] getImplicitlyImportedPackageReferences() {
    return PsiJavaCodeReferenceElement.EMPTY_ARRAY;
  }

  @Override
  public @NotNull LanguageLevel getLanguageLevel() {
    return getJavaRoot().getLanguageLevel();
  }

  @Override
  public @Nullable PsiJavaModule getModuleDeclaration() {
    return null;
  }

  @Override
  public PsiClass @NotNull[] getSingleClassImports(boolean checkIncludes) {
    return PsiClass.EMPTY_ARRAY;
  }

  @Override
  public PsiElement @NotNull[] getOnDemandImports(boolean includeImplicit, boolean checkIncludes) {
    return PsiElement.EMPTY_ARRAY;
  }

  @Override
  public boolean processDeclarations(final @NotNull PsiScopeProcessor processor,
                                     final @NotNull ResolveState state,
                                     final PsiElement lastParent,
                                     final @NotNull PsiElement place) {
    // If the inherited pass returns false (stop), that result is returned unchanged and the JSPX
    // script pass is skipped.
    boolean b = super.processDeclarations(processor, state, lastParent, place);
    if(b) {
      if (getLanguage() == StdLanguages.JSPX) {
        b = ScriptSupportUtil.processDeclarations(this, processor, state, lastParent, place);
      }
    }

    return b;
  }

  @Override
  public PsiJavaCodeReferenceElement findImportReferenceTo(PsiClass aClass) {
    return null;
  }
}
