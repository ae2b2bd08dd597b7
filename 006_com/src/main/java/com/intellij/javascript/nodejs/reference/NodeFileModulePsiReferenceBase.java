package com.intellij.javascript.nodejs.reference;

import com.intellij.javascript.nodejs.CompletionModuleInfo;
import com.intellij.javascript.nodejs.ResolvedModuleInfo;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiReferenceBase;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reference from a module name in a string (a require call or an import) to the file of the Node module it loads. The
 * subclass decides how the name resolves and which modules completion offers.
 */
public abstract class NodeFileModulePsiReferenceBase extends PsiReferenceBase<PsiElement> {
  @NotNull private final String myRequiredModuleName;

  /** The reference covers the module name, which starts at offset in the element's text. */
  protected NodeFileModulePsiReferenceBase(@NotNull PsiElement element, @NotNull String requiredModuleName, int offset) {
    super(element, TextRange.from(offset, requiredModuleName.length()));
    myRequiredModuleName = requiredModuleName;
  }

  @NotNull
  protected String getRequiredModuleName() {
    return myRequiredModuleName;
  }

  /** The file the reference stands in (the original one for a copy made for completion); null for a file only in memory. */
  @Nullable
  protected VirtualFile getContainingFile() {
    PsiFile file = getElement().getContainingFile();
    return file == null ? null : file.getOriginalFile().getVirtualFile();
  }

  /** The module the name loads, or null. */
  @Nullable
  protected abstract ResolvedModuleInfo doResolveModule();

  /** The modules visible from the requester, offered by completion. */
  protected abstract CompletionModuleInfo @NotNull [] getModuleInfos(@Nullable VirtualFile requester);

  /** The main file of the resolved module. */
  @Nullable
  @Override
  public PsiElement resolve() {
    ResolvedModuleInfo info = doResolveModule();
    VirtualFile file = info == null ? null : info.getModuleMainFile();
    return file == null || !file.isValid() ? null : PsiManager.getInstance(getElement().getProject()).findFile(file);
  }

  /** The names of the visible modules. */
  @Override
  public Object @NotNull [] getVariants() {
    CompletionModuleInfo[] infos = getModuleInfos(getContainingFile());
    Object[] names = new Object[infos.length];
    for (int i = 0; i < infos.length; i++) {
      names[i] = infos[i].getName();
    }
    return names;
  }
}
