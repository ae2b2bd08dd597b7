// Stand-in for the host: the base of a language's PSI file.
package com.intellij.extapi.psi;

import com.intellij.lang.Language;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

public abstract class PsiFileBase extends com.intellij.psi.impl.source.PsiFileImpl implements PsiFile {
  private final FileViewProvider myViewProvider;
  private final Language myLanguage;

  protected PsiFileBase(@NotNull FileViewProvider viewProvider, @NotNull Language language) {
    myViewProvider = viewProvider;
    myLanguage = language;
  }

  public @NotNull FileViewProvider getViewProvider() {
    return myViewProvider;
  }

  /** The file on disk the view provider reads, if any. */
  @Override
  public com.intellij.openapi.vfs.VirtualFile getVirtualFile() {
    return myViewProvider.getVirtualFile();
  }

  /** The PSI manager, and so the project, of the view provider. */
  @Override
  public @NotNull com.intellij.psi.PsiManager getManager() {
    return myViewProvider.getManager();
  }

  @Override
  public @NotNull com.intellij.openapi.project.Project getProject() {
    return getManager().getProject();
  }

  @Override
  public @org.jetbrains.annotations.Nullable com.intellij.psi.PsiDirectory getContainingDirectory() {
    com.intellij.openapi.vfs.VirtualFile file = getVirtualFile();
    com.intellij.openapi.vfs.VirtualFile parent = file == null ? null : file.getParent();
    return parent == null ? null : getManager().findDirectory(parent);
  }

  @Override
  public @NotNull Language getLanguage() {
    return myLanguage;
  }

  private com.intellij.lang.ASTNode myTree;

  /** The syntax tree, parsed from the view provider's text by the parser definition registered for the language (none without one); its root's PSI is this file. */
  @Override
  public synchronized @org.jetbrains.annotations.Nullable com.intellij.lang.ASTNode getNode() {
    com.intellij.lang.ParserDefinition definition = com.intellij.lang.LanguageParserDefinitions.INSTANCE.forLanguage(myLanguage);
    if (myTree == null && definition != null) {
      com.intellij.lang.impl.PsiBuilderImpl builder = new com.intellij.lang.impl.PsiBuilderImpl(getProject(), definition, definition.createLexer(getProject()),
                                                                                                null, getText());
      builder.setContainingFile(this);
      myTree = definition.createParser(getProject()).parse(definition.getFileNodeType(), builder);
    }
    return myTree;
  }

  @Override
  public @org.jetbrains.annotations.Nullable com.intellij.psi.PsiElement getFirstChild() {
    com.intellij.lang.ASTNode node = getNode();
    com.intellij.lang.ASTNode child = node == null ? null : node.getFirstChildNode();
    return child == null ? null : child.getPsi();
  }

  @Override
  public com.intellij.psi.PsiElement @NotNull [] getChildren() {
    java.util.List<com.intellij.psi.PsiElement> children = new java.util.ArrayList<>();
    for (com.intellij.psi.PsiElement child = getFirstChild(); child != null; child = child.getNextSibling()) children.add(child);
    return children.toArray(com.intellij.psi.PsiElement.EMPTY_ARRAY);
  }

  /** The text of the syntax tree once it is built (it follows the tree's edits), else the view provider's. */
  @Override
  public String getText() {
    com.intellij.lang.ASTNode tree = myTree;
    return tree != null ? tree.getText() : myViewProvider.getContents().toString();
  }

  @Override
  public com.intellij.openapi.util.TextRange getTextRange() {
    return new com.intellij.openapi.util.TextRange(0, getText().length());
  }

  /** The stub tree of the file when it is loaded from indexes; none here. */
  @Override
  public @org.jetbrains.annotations.Nullable com.intellij.psi.stubs.StubElement<?> getGreenStub() {
    return null;
  }
}
