package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IElementType;
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The node of JSEmbeddedContent in the JavaScript tree. */
public class JSEmbeddedContentImpl extends JSElementImpl implements JSEmbeddedContent {
  public JSEmbeddedContentImpl(@NotNull ASTNode node) {
    super(node);
  }

  /** The dialect that embedded content of this node type is parsed in: the language of the type, or null if that is no script dialect. */
  public static @Nullable JSLanguageDialect getLanguageForParser(IElementType type, PsiFile file, Project project) {
    Language language = type.getLanguage();
    return language instanceof JSLanguageDialect ? (JSLanguageDialect)language : null;
  }
}
