/*
 * Adds member completions for a promise-like qualifier inside an async function, as if the promise
 * had already been awaited. Choosing such an item rewrites the qualifier into an await expression.
 * The shared routine takes the qualifier's type, checks it with a caller-supplied condition, and
 * evaluates the qualifier's members under an extra apply-context element. Here that element
 * unwraps the promise type. Each found item is rebuilt with a label postfix, an optional priority
 * and an insert handler that runs the item's own insertion and the extra rewrite in a chosen
 * order. The document must be committed between these two steps, because the second step locates
 * its element through the PSI tree.
 */
package com.intellij.lang.javascript.completion;

import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.PrioritizedLookupElement;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSPrefixExpression;
import com.intellij.lang.javascript.psi.JSQualifiedExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.CompletionResultSink;
import com.intellij.lang.javascript.psi.resolve.JSEvaluateContext;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluator;
import com.intellij.lang.javascript.psi.resolve.JSTypeProcessor;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyContextElement;
import com.intellij.lang.javascript.psi.resolve.context.JSUnwrapPromiseTypeElement;
import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.Consumer;
import com.intellij.util.ProcessingContext;

import java.util.HashSet;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSAwaitCompletionProvider extends CompletionProvider<CompletionParameters> {

  @Override
  protected void addCompletions(@NotNull CompletionParameters parameters, @NotNull ProcessingContext context, @NotNull CompletionResultSet result) {
    // The completion position is the identifier leaf; its parent is required to be the reference
    // being completed.
    final PsiElement leaf = parameters.getPosition().getParent();
    assert leaf instanceof JSReferenceExpression;

    if (JSReferenceCompletionProvider.skipReferenceCompletionByContext(leaf)) {
      return;
    }
    // Only an enclosing function marked async gets these items, since the rewrite inserts an
    // await.
    final JSFunction function = (JSFunction)PsiTreeUtil.getContextOfType(leaf, JSFunction.class);
    if (function != null && JSPsiImplUtils.hasModifier(function, JSAttributeList.ModifierType.ASYNC)) {
      JSReferenceExpression referenceExpression = (JSReferenceExpression)leaf;

      PsiElement parent = leaf.getParent();
      // When the reference already sits in an await, as in await p.fo, the label reads (+()).
      // After the qualifier is rewritten the text is await (await p).foo, and the outer await is
      // then removed, leaving (await p).foo.
      final boolean insideAwait = ES6PsiUtil.isAwaitExpression(parent);

      handleCompletionWithExtraItemToApply(
        parameters, result, referenceExpression, element -> handleInsert(insideAwait, element),
        insideAwait ? " (+())" : " (+await)",
        type -> JSTypeUtils.isPromiseLikeType(type),
        JSUnwrapPromiseTypeElement.INSTANCE, true, JSLookupPriority.LOWEST_PRIORITY
      );
    }
  }

  static void handleCompletionWithExtraItemToApply(@NotNull final CompletionParameters parameters,
                                                   @NotNull final CompletionResultSet result,
                                                   @NotNull final JSReferenceExpression referenceExpression,
                                                   @NotNull final Consumer<? super PsiElement> handler,
                                                   @NotNull final String lookupItemPostfix,
                                                   @NotNull final Condition<? super JSType> isAcceptableType,
                                                   @NotNull final JSApplyContextElement elementToApply,
                                                   final boolean ownHandlerFirst,
                                                   @Nullable final JSLookupPriority modifiedPriority) {
    JSExpression qualifier = referenceExpression.getQualifier();
    final JSType type = JSResolveUtil.getExpressionJSType(qualifier);
    // The condition sees the qualifier's own type, for example a Promise, before any unwrapping,
    // so non-matching qualifiers add nothing.
    if (!isAcceptableType.value(type)) {
      return;
    }

    // A fresh set is passed for each call, and one flag is tied to whether this is an extended
    // (repeated) completion.
    final CompletionResultSink sink = new CompletionResultSink(
      qualifier, result.getPrefixMatcher(), new HashSet<>(), !parameters.isExtendedCompletion(), false);

    final PsiFile file = qualifier.getContainingFile();
    JSTypeProcessor processor = JSDialectSpecificHandlersFactory.forElement(qualifier).createCompletionItemProcessor(sink, file);
    final JSEvaluateContext context = new JSEvaluateContext(file);
    // The pushed element is applied during type evaluation, so the processor collects members of
    // the transformed type, for example the resolved value of a promise rather than the promise's
    // own methods.
    context.pushJSElementToApply(elementToApply);

    final JSTypeEvaluator evaluator = JSTypeEvaluator.createEvaluator(file, processor, qualifier, context);
    evaluator.evaluateTypes(qualifier);
    final List<LookupElement> _items = sink.getResultsAsObjects();
    transformItems(result, _items, handler, lookupItemPostfix, ownHandlerFirst, modifiedPriority);
  }

  private static void transformItems(@NotNull final CompletionResultSet result,
                                     @NotNull final List<LookupElement> _items,
                                     @NotNull final Consumer<? super PsiElement> handler,
                                     @NotNull final String lookupItemPostfix, final boolean ownHandlerFirst,
                                     @Nullable final JSLookupPriority modifiedPriority) {
    for (LookupElement _item : _items) {
      // The original object and lookup string are kept, so prefix matching is unchanged and the
      // postfix shows only in the rendered text.
      LookupElementBuilder builder = LookupElementBuilder.create(_item.getObject(), _item.getLookupString());
      PsiElement psi = _item.getPsiElement();
      String awaitCompletion = _item.getLookupString() + lookupItemPostfix;

      // Items with PSI get a full renderer showing the postfixed text at the lowest priority;
      // items without PSI only have their presentable text replaced.
      if (psi != null) {
        builder = builder.withRenderer(
          new JSLookupElementRenderer(
            awaitCompletion, psi,
            JSLookupPriority.LOWEST_PRIORITY,
            false, null
          )
        );
      } else {
        builder = builder.withPresentableText(awaitCompletion);
      }

      // A supplied priority overrides the item's own. Otherwise a PrioritizedLookupElement keeps
      // its value, and an item with neither is added without wrapping.
      Double priority = modifiedPriority == null ? null : modifiedPriority.getPriorityValue();
      if (priority == null && _item instanceof PrioritizedLookupElement) {
        priority = ((PrioritizedLookupElement<?>)_item).getPriority();
      }

      // runs the item's own insert handler and the extra handler in the requested order
      final LookupElementBuilder item = builder.withInsertHandler((context, _item_) -> {
        if (ownHandlerFirst) {
          _item.handleInsert(context);
        } else {
          // The element at the start offset is the inserted identifier, from which the handler
          // walks up to the qualified expression.
          handler.consume(context.getFile().findElementAt(context.getStartOffset()));
        }
        // This commits the pending PSI changes and unblocks the document between the two steps, so
        // the second step works on the tree the first step produced.
        PsiDocumentManager.getInstance(context.getProject()).doPostponedOperationsAndUnblockDocument(context.getDocument());
        if (!ownHandlerFirst) {
          _item.handleInsert(context);
        } else {
          handler.consume(context.getFile().findElementAt(context.getStartOffset()));
        }
      });

      result.addElement(priority == null ? item : PrioritizedLookupElement.withPriority(item, priority));
    }
  }

  private static void handleInsert(boolean insideAwait, PsiElement element) {
    // If no qualified expression or qualifier is found, the insertion is left as it was.
    final JSQualifiedExpression refExp = PsiTreeUtil.getParentOfType(element, JSQualifiedExpression.class);
    if (refExp == null) return;

    JSExpression qualifier = refExp.getQualifier();
    if (qualifier == null) {
      return;
    }
    // The new expression is built from the qualifier's text, so p.then(f) becomes (await
    // p.then(f)).
    qualifier.replace(JSPsiElementFactory.createJSExpression("(await " + qualifier.getText() + ")", qualifier)); // wrap to isolate expression

    if (insideAwait) {
      // Only the nearest enclosing prefix expression is checked; if it is not an await, nothing is
      // removed.
      JSPrefixExpression awaitPrefixExpr = PsiTreeUtil.getParentOfType(refExp, JSPrefixExpression.class);
      if (!ES6PsiUtil.isAwaitExpression(awaitPrefixExpr)) {
        return;
      }
      awaitPrefixExpr.replace(awaitPrefixExpr.getExpression()); // remove the outer await
    }
  }
}
