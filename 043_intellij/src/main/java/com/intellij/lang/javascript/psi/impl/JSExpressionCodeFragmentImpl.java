package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.Language;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.lang.javascript.parsing.JavaScriptParserBase;
import com.intellij.lang.javascript.psi.JSExpressionCodeFragment;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.testFramework.LightVirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A piece of JavaScript typed by the user, held in memory as a file of the dialect its name's extension names, and
 * resolved against the element it is typed for.
 */
public class JSExpressionCodeFragmentImpl extends JSFileImpl implements JSExpressionCodeFragment {
  private final Project myProject;
  private final boolean myPhysical;
  private final @Nullable JavaScriptParserBase.ForceContext myForceContext;
  private @Nullable GlobalSearchScope myResolveScope;
  private @Nullable PsiElement myContext;

  public JSExpressionCodeFragmentImpl(@NotNull Project project, @NotNull String name, @NotNull CharSequence text, boolean isPhysical,
                                      @Nullable JavaScriptParserBase.ForceContext forceContext) {
    super(viewProvider(name, text), languageOf(name));
    myProject = project;
    myPhysical = isPhysical;
    myForceContext = forceContext;
  }

  private static FileViewProvider viewProvider(String name, CharSequence text) {
    VirtualFile file = new LightVirtualFile(name, null, text);
    return new FileViewProvider() {
      @Override
      public @NotNull CharSequence getContents() {
        return text;
      }

      @Override
      public VirtualFile getVirtualFile() {
        return file;
      }
    };
  }

  /** The language of the file type registered for the name's extension; plain JavaScript when none is. */
  private static Language languageOf(String name) {
    int dot = name.lastIndexOf('.');
    FileType type = dot < 0 ? null : FileTypeManager.getInstance().getFileTypeByExtension(name.substring(dot + 1));
    return type instanceof LanguageFileType languageFileType ? languageFileType.getLanguage() : JavascriptLanguage.INSTANCE;
  }

  @Override
  public @NotNull Project getProject() {
    return myProject;
  }

  @Override
  public boolean isPhysical() {
    return myPhysical;
  }

  /** Names offered at the fragment's top level: none of its own; completion adds the names in scope. */
  @Override
  public Object[] getTopLevelVariants(PsiElement context) {
    return new Object[0];
  }

  /** Whether the fragment is parsed as a type rather than an expression. */
  @Override
  public boolean isTypeContext() {
    return myForceContext == JavaScriptParserBase.ForceContext.Type || myForceContext == JavaScriptParserBase.ForceContext.TypeAllowEmpty;
  }

  /** Resolves in the given scope instead of the context's; null goes back to the context's scope. */
  public void forceResolveScope(@Nullable GlobalSearchScope scope) {
    myResolveScope = scope;
  }

  @Override
  public @NotNull GlobalSearchScope getResolveScope() {
    if (myResolveScope != null) return myResolveScope;
    return myContext != null ? myContext.getResolveScope() : super.getResolveScope();
  }

  public void setContext(@Nullable PsiElement context) {
    myContext = context;
  }

  @Override
  public @Nullable PsiElement getContext() {
    return myContext;
  }
}
