/*
 * Builds completion items for named RBS symbols. create() turns a symbol's qualified name into a
 * lookup element that matches on the "::"-prefixed joined name and shows the short name with its
 * parent in gray. It then wraps the element in RbsWeighedLookupElement so ordering can read its
 * scope, component count and alias flag. AUTO_POPUP is shared with keyword items to reopen
 * completion after an insertion.
 */
package com.intellij.lang.ruby.rbs.completion;

import com.intellij.codeInsight.AutoPopupController;
import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.lookup.AutoCompletionPolicy;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.lang.ruby.rbs.model.RbsQualifiedNameSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsTypeAliasSymbol;
import com.intellij.lang.ruby.rbs.util.Fqn;
import com.intellij.openapi.util.text.StringUtil;

import org.jetbrains.annotations.NotNull;

final class RbsQualifiedNameLookupElement {
  /**
   * Inserts no text itself; it only schedules another completion popup in the current editor.
   */
  static final InsertHandler<LookupElement> AUTO_POPUP =
    (context, item) -> AutoPopupController.getInstance(context.getProject()).scheduleAutoPopup(context.getEditor());

  private RbsQualifiedNameLookupElement() {
  }

  static @NotNull LookupElement create(@NotNull RbsQualifiedNameSymbol symbol, @NotNull RbsCompletionScope scope, int numberOfComponents) {
    Fqn fqn = symbol.getFqn();
    Fqn parent = fqn.split().getParent();
    // Type aliases from the CORE scope whose split parent is Fqn.INVALID are bolded and re-tagged
    // TOP_LEVEL_CORE_TYPE_ALIAS, so they can be weighed apart from other core symbols.
    boolean topLevelCoreTypeAlias = symbol instanceof RbsTypeAliasSymbol
                                    && scope == RbsCompletionScope.CORE
                                    && parent == Fqn.INVALID;
    // The lookup object is the normalized Fqn, while prefix matching uses "::" plus join(true).
    // The type text falls back to "::" when the parent joins to an empty string.
    // NEVER_AUTOCOMPLETE keeps a single match from being inserted without the user choosing it.
    var lookupElement = LookupElementBuilder.create(fqn.normalize(), "::" + fqn.join(true))
      .withPresentableText(symbol.getName())
      .withTypeText(StringUtil.defaultIfEmpty(parent.join(), "::"), true)
      .withIcon(symbol.getPresentation().icon())
      .withBoldness(scope == RbsCompletionScope.LOCAL || topLevelCoreTypeAlias)
      .withInsertHandler(RbsQualifiedNameInsertHandler.INSTANCE)
      .withAutoCompletionPolicy(AutoCompletionPolicy.NEVER_AUTOCOMPLETE);
    return new RbsWeighedLookupElement(lookupElement,
                                       topLevelCoreTypeAlias ? RbsCompletionScope.TOP_LEVEL_CORE_TYPE_ALIAS : scope,
                                       numberOfComponents,
                                       symbol instanceof RbsTypeAliasSymbol);
  }
}
