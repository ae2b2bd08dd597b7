// Stand-in for the host: the service that makes the PSI of JavaScript files and tree nodes for the parser definition.
// A file is the program's JSFileImpl in the language given; a node's PSI is a plain wrapper, and no node type has a
// composite of its own.
package com.intellij.lang.javascript;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.lang.javascript.psi.impl.JSFileImpl;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.source.tree.CompositeElement;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BasicJavaScriptElementFactory {
  public @NotNull PsiFile createFile(@NotNull FileViewProvider viewProvider, @NotNull Language language) {
    return new JSFileImpl(viewProvider, language);
  }

  public @NotNull PsiElement createElement(@NotNull ASTNode node) {
    return new ASTWrapperPsiElement(node);
  }

  public @Nullable CompositeElement createComposite(@NotNull IElementType type) {
    return null;
  }
}
