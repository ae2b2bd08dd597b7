/*
 * Links an "xtype" string literal to the typedef it names and backs highlighting and completion
 * for it. Resolution strips the quotes from the literal's text and asks JSTypeEvaluateManager for
 * the typedef's type, whose source element is the target. Completion scans every JSTypedefIndex
 * key and offers those whose indexed typedef value carries the one-character '@' mark that
 * markExtXType adds and isExtXType checks. Literals that fail to resolve are reported as warnings
 * with a message naming the unquoted type.
 */
package com.intellij.lang.javascript.frameworks.extjs;

import com.intellij.codeInsight.daemon.EmptyResolveMessageProvider;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.index.JSTypeEvaluateManager;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSImplicitElementProvider;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.stubs.JSElementIndexingData;
import com.intellij.lang.javascript.psi.stubs.JSTypedefIndex;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.validation.HighlightSeverityHolder;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.ElementManipulators;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.stubs.StubIndex;
import com.intellij.util.IncorrectOperationException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reference from an "xtype" string literal to the corresponding typedef.
 */
public class ExtXTypeReference implements PsiReference, HighlightSeverityHolder, EmptyResolveMessageProvider {

  public static final String EXT_XTYPE_PROPERTY = "xtype";
  // additional index data that marks a typedef as an xtype
  private static final char EXT_XTYPE_TYPEDEF_MARK = '@';

  /**
   * The literal this reference belongs to; every lookup reads its text afresh, so edits to the
   * literal are seen without rebuilding the reference.
   */
  @NotNull private final JSLiteralExpression myStringLiteral;

  public ExtXTypeReference(@NotNull JSLiteralExpression stringLiteral) {
    myStringLiteral = stringLiteral;
  }

  public PsiElement getElement() {
    return myStringLiteral;
  }

  /**
   * The range covers only the value inside the quotes, so the quotes are not part of the
   * highlighted or completed text.
   */
  public TextRange getRangeInElement() {
    return ElementManipulators.getValueTextRange(myStringLiteral);
  }

  @Nullable
  public PsiElement resolve() {
    // Quotes are stripped first, so a literal written as 'panel' is looked up as the typedef name
    // panel.
    final String typeName = StringUtil.unquoteString(myStringLiteral.getText());
    final JSType type = JSTypeEvaluateManager.getTypedefValue(myStringLiteral, typeName);
    final JSTypeSource source = type != null ? type.getSource() : null;
    // A null or invalid source element yields null, which marks the literal as unresolved rather
    // than pointing at a stale element.
    return source != null
           && source.getSourceElement() != null
           && source.getSourceElement().isValid() ? source.getSourceElement()
                                                  : null;
  }

  @NotNull
  public String getCanonicalText() {
    final String canonicalText = StringUtil.unquoteString(myStringLiteral.getText());
    return canonicalText;
  }

  public PsiElement handleElementRename(String newElementName) throws IncorrectOperationException {
    return null;
  }

  public PsiElement bindToElement(@NotNull PsiElement element) throws IncorrectOperationException {
    return null;
  }

  public boolean isReferenceTo(PsiElement element) {
    // Compares identity with the resolved element, so the answer depends on resolving the literal
    // again on each call.
    return resolve() == element;
  }

  @NotNull
  public Object[] getVariants() {
    final List<String> xtypes = new ArrayList<>();
    // Keys are gathered project-wide; the resolve scope is applied only when fetching elements per
    // key below.
    final Collection<String> keys = StubIndex.getInstance().getAllKeys(JSTypedefIndex.KEY,myStringLiteral.getProject());
    final GlobalSearchScope scope = JSResolveUtil.getResolveScope(myStringLiteral);
    // The label lets a key be added once and the scan jump to the next key, so a name with several
    // matching typedefs appears only once in the variants.
    l: for (String key : keys) {
      for (JSElement element : StubIndex.getElements(JSTypedefIndex.KEY, key, myStringLiteral.getProject(), scope, JSElement.class)) {
        assert element instanceof JSImplicitElementProvider;
        final JSElementIndexingData data = ((JSImplicitElementProvider)element).getIndexingData();
        assert data != null;

        final Collection<Pair<String, String>> typedefs = data.getTypedefs();
        assert typedefs != null && !typedefs.isEmpty();
        for (Pair<String, String> typedef : typedefs) {
          // A typedef counts only if its name equals the key and its value is marked as an xtype,
          // so plain typedefs are not offered.
          if (StringUtil.equals(key, typedef.first) &&
              typedef.second != null && isExtXType(typedef.second)) {
            xtypes.add(key);
            continue l;
          }
        }
      }
    }
    return xtypes.toArray();
  }

  public boolean isSoft() {
    // A hard reference, so failing to resolve is reported using the severity and message below.
    return false;
  }

  @NotNull
  public HighlightSeverity getUnresolvedReferenceSeverity() {
    return HighlightSeverity.WARNING;
  }

  @NotNull
  public String getUnresolvedMessagePattern() {
    final String pattern = JSBundle.message("js.frameworks.sencha.xtype.not.found", StringUtil.unquoteString(myStringLiteral.getText()));
    return pattern;
  }

  /**
   * The additional data must be exactly the single mark character: "@" gives true, while null,
   * empty or "@@" give false.
   */
  public static boolean isExtXType(@NotNull final String typeValue) {
    final String value = JSTypedefIndex.getAdditionalDataByIndexValue(typeValue);
    return value != null &&
           value.length() == 1 &&
           value.charAt(0) == EXT_XTYPE_TYPEDEF_MARK;
  }

  @NotNull
  static String markExtXType(@NotNull final String typeValue) {
    final String marked = JSTypedefIndex.addAdditionalData(typeValue, String.valueOf(EXT_XTYPE_TYPEDEF_MARK));
    return marked;
  }
}
