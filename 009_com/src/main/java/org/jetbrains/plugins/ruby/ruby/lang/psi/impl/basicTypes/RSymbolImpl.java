/*
 * Implements the PSI element for a Ruby symbol literal, whose last child holds the name, either
 * plain text or a string node. Name, value, name identifier and text offset are all read from that
 * child. Renaming either delegates to the string node or swaps in the content of a freshly built
 * symbol. References are computed by getReferencesInner and cached. Symbols in locale files,
 * symbols named by an alias statement, and symbols passed to alias, visibility or translate calls
 * get none. Every other symbol gets exactly one ParamDefReference, wrapping the symbol alone,
 * provider references, or a fallback RSymbolReference.
 */
package org.jetbrains.plugins.ruby.ruby.lang.psi.impl.basicTypes;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.pom.PomDeclarationSearcher;
import com.intellij.pom.PomTarget;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiReference;
import com.intellij.psi.impl.source.resolve.reference.ReferenceProvidersRegistry;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.util.ArrayUtil;
import com.intellij.util.CollectConsumer;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.i18n.I18nProvider;
import org.jetbrains.plugins.ruby.i18n.I18nTranslateCallType;
import org.jetbrains.plugins.ruby.ruby.codeInsight.paramDefs.ParamDefReference;
import org.jetbrains.plugins.ruby.ruby.codeInsight.types.RType;
import org.jetbrains.plugins.ruby.ruby.codeInsight.types.TypeInferenceContext;
import org.jetbrains.plugins.ruby.ruby.lang.psi.RPsiElement;
import org.jetbrains.plugins.ruby.ruby.lang.psi.RubyElementFactory;
import org.jetbrains.plugins.ruby.ruby.lang.psi.RubyPsiUtil;
import org.jetbrains.plugins.ruby.ruby.lang.psi.basicTypes.RSymbol;
import org.jetbrains.plugins.ruby.ruby.lang.psi.impl.RPsiElementBaseImpl;
import org.jetbrains.plugins.ruby.ruby.lang.psi.impl.basicTypes.stringLiterals.RBaseStringImpl;
import org.jetbrains.plugins.ruby.ruby.lang.psi.impl.controlStructures.RAliasStatementNavigator;
import org.jetbrains.plugins.ruby.ruby.lang.psi.impl.methodCall.RCallNavigator;
import org.jetbrains.plugins.ruby.ruby.lang.psi.methodCall.RCall;
import org.jetbrains.plugins.ruby.ruby.lang.psi.methodCall.RubyAliasCallType;
import org.jetbrains.plugins.ruby.ruby.lang.psi.methodCall.RubyVisibilityCallType;
import org.jetbrains.plugins.ruby.ruby.lang.psi.visitors.RubyElementVisitor;

public class RSymbolImpl extends RPsiElementBaseImpl implements RSymbol {
  public RSymbolImpl(ASTNode node) {
    super(node);
  }

  @Override
  public @NotNull PsiElement getContent() {
    return getLastChild();
  }

  @Override
  public @NotNull String getValue() {
    // notNullize turns a null element text into an empty string so the non-null contract holds.
    return StringUtil.notNullize(RubyPsiUtil.getElementText(getContent()));
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    // Ruby-aware visitors get the dedicated visitRSymbol callback; any other visitor falls back to
    // generic dispatch.
    if (visitor instanceof RubyElementVisitor) {
      ((RubyElementVisitor)visitor).visitRSymbol(this);
    }
    else {
      super.accept(visitor);
    }
  }

  @Override
  public PsiReference @NotNull [] getReferences() {
    // The result is cached with this element as its dependency, so the checks in
    // getReferencesInner rerun only after that dependency changes.
    return CachedValuesManager.getCachedValue(this, () -> CachedValueProvider.Result
        .create(getReferencesInner(), this));
  }

  @Override
  public PsiReference getReference() {
    // getReferencesInner yields either an empty array or a single wrapper, so this returns null or
    // that one ParamDefReference.
    return ArrayUtil.getFirstElement(getReferences());
  }

  @Override
  public PsiElement setName(@NonNls @NotNull String newName) throws IncorrectOperationException {
    PsiElement content = getContent();
    // A string-node content is renamed in place, so the symbol keeps its string form.
    if (content instanceof RBaseStringImpl) {
      ((RBaseStringImpl)content).setName(newName);
      return this;
    }

    final ASTNode contentNode = content.getNode();

    // Otherwise a throwaway symbol is built from the new name and only its content node is
    // transplanted, so this element keeps its identity and is returned as is.
    final RSymbol newSymbol = RubyElementFactory.createSymbol(this, newName);
    final PsiElement newContent = newSymbol.getContent();
    final ASTNode newContentNode = newContent.getNode();

    getNode().replaceChild(contentNode, newContentNode);
    return this;
  }

  @Override
  public @NotNull String getName() {
    PsiElement content = getContent();
    if (content instanceof RBaseStringImpl) {
      // For string content the name comes from the string node's content rather than its raw text.
      return ((RBaseStringImpl)content).getContent();
    }

    return content.getText();
  }

  @Override
  public @NotNull RType getType() {
    return TypeInferenceContext.getCachedOrComputeType(this);
  }

  @Override
  public @NotNull PsiElement getNameIdentifier() {
    return getContent();
  }

  @Override
  public int getTextOffset() {
    // Navigation and highlighting target the content child rather than the start of the whole
    // symbol.
    return getNameIdentifier().getTextOffset();
  }

  private PsiReference @NotNull [] getReferencesInner() {
    // Each early exit below returns the shared empty array, which then gets cached.
    if (I18nProvider.isLocaleFile(getContainingFile())) {
      return PsiReference.EMPTY_ARRAY;
    }

    if (RAliasStatementNavigator.getAliasByName(this, false) != null) {
      return PsiReference.EMPTY_ARRAY;
    }

    // symbols passed to alias, visibility or translate calls get no references
    final RCall call = RCallNavigator.getByRArgument(this);
    if (RubyPsiUtil.isCallOfType(call, callType -> callType instanceof RubyAliasCallType
                                                   || callType instanceof RubyVisibilityCallType
                                                   || callType instanceof I18nTranslateCallType)) {
      return PsiReference.EMPTY_ARRAY;
    }

    // When any registered POM declaration searcher reports a declaration here, the wrapper gets no
    // target references.
    if (isDeclarationAt(this)) {
      return new PsiReference[]{new ParamDefReference(this)};
    }

    final PsiReference[] references = ReferenceProvidersRegistry.getReferencesFromProviders(this);
    // RSymbolReference is only the fallback when no provider contributes; provider references and
    // the fallback are never combined.
    if (ArrayUtil.isEmpty(references)) {
      return new PsiReference[]{new ParamDefReference(this, new RSymbolReference(this))};
    }
    else {
      return new PsiReference[]{new ParamDefReference(this, references)};
    }
  }

  private static boolean isDeclarationAt(@NotNull RPsiElement element) {
    // Searchers are polled in extension order and the loop stops at the first one that yields any
    // target; offset 0 is relative to the element's start.
    CollectConsumer<PomTarget> consumer = new CollectConsumer<>();
    for (PomDeclarationSearcher searcher : PomDeclarationSearcher.EP_NAME.getExtensions()) {
      searcher.findDeclarationsAt(element, 0, consumer);
      if (!consumer.getResult().isEmpty()) {
        return true;
      }
    }

    return false;
  }
}
