/*
 * Makes a quoted string literal act as a reference from an Ext JS xtype name to the element that
 * declared a typedef of that name. resolve strips the quotes from the literal text, asks
 * JSTypeEvaluateManager for the typedef value of that name, and returns the type's source element
 * only while it is still valid. getVariants offers completions by scanning the typedef index for
 * keys whose typedef value passes Ext4FrameworkHandler.isExtXType. The reference is hard, so when
 * it fails to resolve it is flagged as a warning using a bundle message built from the stripped
 * name.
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

public class ExtXTypeReference implements PsiReference, HighlightSeverityHolder, EmptyResolveMessageProvider {
  @NotNull
  private final JSLiteralExpression myStringLiteral;

  public ExtXTypeReference(@NotNull JSLiteralExpression stringLiteral) {
    myStringLiteral = stringLiteral;
  }

  @Override
  public PsiElement getElement() {
    return myStringLiteral;
  }

  @Override
  public TextRange getRangeInElement() {
    return ElementManipulators.getValueTextRange(myStringLiteral);
  }

  @Override
  @Nullable
  public PsiElement resolve() {
    // The literal's full text includes its quotes, so stripping them leaves the bare typedef name
    // to look up.
    final String typeName = StringUtil.stripQuotesAroundValue(myStringLiteral.getText());
    JSType type = JSTypeEvaluateManager.getTypedefValue(myStringLiteral, typeName);
    final JSTypeSource source = type != null ? type.getSource() : null;
    // A null type, a null source or an invalidated source element all end in null, so the
    // reference counts as unresolved.
    return source != null && source.getSourceElement().isValid() ? source.getSourceElement() : null;
  }

  @Override
  @NotNull
  public String getCanonicalText() {
    String withoutQuotes = StringUtil.stripQuotesAroundValue(myStringLiteral.getText());
    return withoutQuotes;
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
    // Identity comparison against a fresh resolve, so only the exact source element that resolve
    // returns counts as a match.
    return resolve() == element;
  }

  @Override
  @NotNull
  public Object[] getVariants() {
    List<String> xtypes = new ArrayList<String>();
    // Keys come from the whole project, but the elements behind each key are fetched only within
    // the literal's resolve scope below.
    final Collection<String> keys = StubIndex.getInstance().getAllKeys(JSTypedefIndex.KEY, myStringLiteral.getProject());
    GlobalSearchScope scope = JSResolveUtil.getResolveScope(myStringLiteral);
    // The label lets the inner loops jump to the next key as soon as one typedef qualifies, so
    // each key is added at most once.
    KEY:
    for (String key: keys) {
      for(JSElement element: StubIndex.getElements(JSTypedefIndex.KEY, key, scope.getProject(), scope, JSElement.class)) {
        // These asserts record what the code expects of the typedef index: every element indexed
        // under it carries indexing data with at least one typedef.
        assert element instanceof JSImplicitElementProvider;
        final JSElementIndexingData indexingData = ((JSImplicitElementProvider)element).getIndexingData();
        assert indexingData != null;
        final Collection<Pair<String, String>> typedefs = indexingData.getTypedefs();
        assert typedefs != null && !typedefs.isEmpty();

        for(Pair<String, String> typedef: typedefs) {
          // A key qualifies only when a typedef's name equals the key and its non-null value
          // passes the xtype check.
          if (StringUtil.equals(key, typedef.first) && typedef.second != null && Ext4FrameworkHandler.isExtXType(typedef.second)) {
            xtypes.add(key);
            continue KEY;
          }
        }
      }
    }
    return xtypes.toArray();
  }

  @Override
  public boolean isSoft() {
    return false;
  }

  @NotNull
  @Override
  public HighlightSeverity getUnresolvedReferenceSeverity() {
    return HighlightSeverity.WARNING;
  }

  @NotNull
  @Override
  public String getUnresolvedMessagePattern() {
    return JSBundle.message("js.frameworks.sencha.xtype.not.found", StringUtil.stripQuotesAroundValue(myStringLiteral.getText()));
  }
}
