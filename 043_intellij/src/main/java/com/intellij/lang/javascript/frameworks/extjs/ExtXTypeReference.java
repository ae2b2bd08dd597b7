/*
 * References an Ext xtype named by a quoted string literal, resolving it through the typedef index
 * that Ext4FrameworkHandler fills. resolve looks up the typedef for the unquoted text and returns
 * its source element. getVariants offers every index key that has at least one '@'-marked value in
 * the literal's resolve scope. A failed resolve is reported as a warning whose message names the
 * xtype. handleElementRename and bindToElement just return null.
 */
package com.intellij.lang.javascript.frameworks.extjs;

import com.intellij.codeInsight.daemon.EmptyResolveMessageProvider;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.index.JSTypeEvaluateManager;
import com.intellij.lang.javascript.index.JSTypedefIndex;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.validation.JSAnnotatingVisitor;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.indexing.FileBasedIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ExtXTypeReference implements PsiReference, JSAnnotatingVisitor.ProblemKindHolder, EmptyResolveMessageProvider {

  @NotNull
  private final JSLiteralExpression myStringLiteral;

  public ExtXTypeReference(@NotNull JSLiteralExpression stringLiteral) {
    myStringLiteral = stringLiteral;
  }

  @NotNull
  @Override
  public PsiElement getElement() {
    return myStringLiteral;
  }

  /**
   * Assumes one quote character at each end; for 'abc' the text length is 5 and the range is 1 to
   * 4.
   */
  @Override
  public TextRange getRangeInElement() {
    // trim quotes
    return new TextRange(1, myStringLiteral.getTextLength() - 1);
  }

  @Nullable
  @Override
  public PsiElement resolve() {
    String typeName = StringUtil.stripQuotesAroundValue(myStringLiteral.getText());
    JSType type = JSTypeEvaluateManager.getTypedefValue(myStringLiteral, typeName);
    final JSTypeSource source = type != null ? type.getSource() : null;
    // Returns null when no typedef exists, when it has no source, or when the source element is no
    // longer valid.
    return source != null && source.getSourceElement().isValid() ? source.getSourceElement() : null;
  }

  @NotNull
  @Override
  public String getCanonicalText() {
    String canonicalText = StringUtil.stripQuotesAroundValue(myStringLiteral.getText());
    assert canonicalText != null;
    return canonicalText;
  }

  @Override
  public PsiElement handleElementRename(String newElementName) throws IncorrectOperationException {
    return null;
  }

  @Override
  public PsiElement bindToElement(@NotNull PsiElement element) throws IncorrectOperationException {
    return null;
  }

  @Override
  public boolean isReferenceTo(PsiElement element) {
    // Identity comparison against a fresh resolve, so each call goes through the typedef lookup
    // again.
    return resolve() == element;
  }

  @NotNull
  @Override
  public Object[] getVariants() {
    List<String> xtypes = new ArrayList<String>();
    FileBasedIndex instance = FileBasedIndex.getInstance();
    Collection<String> keys = instance.getAllKeys(JSTypedefIndex.INDEX_ID, myStringLiteral.getProject());
    GlobalSearchScope scope = JSResolveUtil.getResolveScope(myStringLiteral);

    // Stops at a key's first marked value, so a key with several '@' values is offered only once.
    for (String key : keys) {
      for (String value : instance.getValues(JSTypedefIndex.INDEX_ID, key, scope)) {
        if (Ext4FrameworkHandler.isExtXType(value)) {
          xtypes.add(key);
          break;
        }
      }
    }
    return xtypes.toArray();
  }

  @Override
  public boolean isSoft() {
    // A hard reference, so an xtype that cannot be resolved is reported with the warning level and
    // message defined below.
    return false;
  }

  @Override
  public JSAnnotatingVisitor.ProblemKind getProblemKind() {
    return JSAnnotatingVisitor.ProblemKind.WARNING;
  }

  @NotNull
  @Override
  public String getUnresolvedMessagePattern() {
    return JSBundle.message("js.frameworks.sencha.xtype.not.found", StringUtil.stripQuotesAroundValue(myStringLiteral.getText()));
  }
}
