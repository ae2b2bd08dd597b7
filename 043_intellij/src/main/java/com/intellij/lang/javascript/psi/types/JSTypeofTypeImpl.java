/*
 * Models a "typeof <expression>" type by keeping the expression's source range in a smart range
 * pointer, so the range follows later edits to the file. On first use it finds the expression that
 * spans exactly that range, resolves its type and caches the result, with NO_TYPE standing for
 * failure. Serialized text encodes only the range offsets. Display text prints the evaluated type,
 * or, when evaluation fails, "any" for ECMA or the raw "typeof" source text. Class resolution,
 * assignability and equivalence all delegate to the evaluated type. Nested typeof types share one
 * set of visited expressions so that cycles end in NO_TYPE.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.Segment;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiFileRange;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;

import gnu.trove.THashSet;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSTypeofTypeImpl extends JSTypeBaseImpl implements JSType {

  /**
   * The pointer lives in the scope file of the source; getRange can return null, and every reader
   * here treats null as "no expression".
   */
  private final SmartPsiFileRange myRange;
  /**
   * Lazy cache: null means not yet evaluated. Once it is set, to NO_TYPE included, later calls
   * return it without reading the range again.
   */
  private JSType myEvaluatedType = null;

  public JSTypeofTypeImpl(final TextRange range, final JSTypeSource source) {
    super(source);
    final PsiFile file = source.getScope();
    myRange = SmartPointerManager.getInstance(file.getProject()).createSmartPsiFileRangePointer(file, range);
  }

  @Override
  @NotNull
  public String getTypeText(final TypeTextFormat format) {
    // Serialized text needs no evaluation. A range 10..15 gives "#typeof(10,15)", and a lost range
    // gives NO_TYPE's serialized text.
    if (format == TypeTextFormat.SERIALIZED) {
      final Segment range = myRange.getRange();
      final String typeText =
        range == null ? NO_TYPE.getTypeText(TypeTextFormat.SERIALIZED) : "#typeof(" + range.getStartOffset() + "," + range.getEndOffset() + ")";
      assert typeText != null;
      return typeText;
    }
    else {
      final JSType evaluated = evaluateType();
      if (evaluated == NO_TYPE) {
        // Display fallbacks apply only when evaluation failed: ECMA code shows "any", and
        // otherwise the current document text is shown, e.g. "typeof foo".
        if (isEcma()) return "any";
        final JSTypeSource source = getSource();
        if (source != null) {
          final PsiFile file = source.getScope();
          final Document document = PsiDocumentManager.getInstance(file.getProject()).getDocument(file);
          final Segment range = myRange.getRange();
          if (document != null && range != null) {
            return "typeof " + document.getText(new TextRange(range.getStartOffset(), range.getEndOffset()));
          }
        }
      }
      final String typeText = evaluated.getTypeText(format);
      assert typeText != null;
      return typeText;
    }
  }

  public JSType evaluateType() {
    // Each top-level evaluation starts with an empty visited set; the private overload passes the
    // same set into nested typeof types.
    return evaluateType(new THashSet<>());
  }

  private JSType evaluateType(final Set<JSExpression> processedExpressions) {
    // Each failure path stores NO_TYPE, so an invalid source or a lost range is not retried later.
    if (myEvaluatedType == null) {
      JSTypeSource source = getSource();
      if (source == null) {
        return (myEvaluatedType = NO_TYPE);
      }
      PsiElement original = source.getSourceElement();
      if (!original.isValid()) {
        return (myEvaluatedType = NO_TYPE);
      }

      final Segment range = myRange.getRange();
      // Starts from the leaf at the range start and climbs parents while they begin at the same
      // offset and do not end past the range. For range "a.b", the leaf "a" ends early, and its
      // parent "a.b" ends at the range end and is taken.
      PsiElement element = range == null ? null : source.getScope().findElementAt(range.getStartOffset());
      while (element != null && !(element instanceof PsiFile) &&
             element.getTextRange().getStartOffset() == range.getStartOffset() &&
             element.getTextRange().getEndOffset() <= range.getEndOffset()) {
        if (element.getTextRange().getEndOffset() == range.getEndOffset() && element instanceof JSExpression) {
          // Cycle guard: meeting an expression already evaluated in this chain, e.g. two typeof
          // types that refer to each other, yields NO_TYPE instead of endless recursion.
          if (processedExpressions.contains(element)) return (myEvaluatedType = NO_TYPE);
          processedExpressions.add((JSExpression)element);
          JSType type = JSResolveUtil.getExpressionJSType((JSExpression)element, getScope());
          final JSTypeSource typeSource = type.getSource();
          // The rebuilt source keeps the resolved type's element but takes the explicitly-declared
          // flag from this typeof's own source.
          final JSTypeSource newTypeSource = typeSource == null? null :JSTypeSourceFactory.createTypeSource(typeSource.getSourceElement(), source.isExplicitlyDeclared());
          // Inner typeof parts are evaluated with the shared visited set, and JSTypeImpl parts are
          // rebuilt as named types carrying the new source; all other parts pass through
          // unchanged.
          type = JSTypeUtils.applyCompositeMapping(type, new Function<JSType, JSType>() {
            @Override
            public JSType fun(JSType type) {
              if (type instanceof JSTypeofTypeImpl) {
                return ((JSTypeofTypeImpl)type).evaluateType(processedExpressions);
              }
              if (type instanceof JSTypeImpl) {
                return JSNamedType.createType(type.getResolvedTypeText(), newTypeSource, ((JSTypeImpl)type).isStaticOrInstance());
              }
              return type;
            }
          });
          return (myEvaluatedType = JSTypeUtils.copyWithNewSource(type, newTypeSource));
        }
        element = element.getParent();
      }
      return (myEvaluatedType = NO_TYPE);
    }
    return myEvaluatedType;
  }

  @Override
  @Nullable
  public JSClass resolveClass() {
    // These three methods evaluate, or reuse the cached result, before delegating.
    return evaluateType().resolveClass();
  }

  @Override
  public boolean isDirectlyAssignableType(final JSType elementType, @Nullable final ProcessingContext processingContext) {
    return evaluateType().isDirectlyAssignableType(elementType, processingContext);
  }

  @Override
  public boolean isEquivalentTo(@Nullable final JSType type,
                                @Nullable final ProcessingContext processingContext) {
    return evaluateType().isEquivalentTo(type, processingContext);
  }
}
