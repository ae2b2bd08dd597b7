/*
 * Represents the type of an object literal, function expression or class expression by pointing at
 * that expression rather than copying its type, and evaluates it on demand. A live element is held
 * by an AST anchor. A deserialized type holds a stub anchor made of a stub index and a position in
 * ELEMENT_TYPES, and restores the element from the file's stubs when first asked. Serialization
 * writes those two integers, so for JS stub files applyMappings is expected to run before
 * serialize to fill the AST anchor's stub index.
 */
package com.intellij.lang.javascript.psi.types.evaluable;

import com.intellij.lang.ecmascript6.ES6StubElementTypes;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.flow.FlowJSElementTypes;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluator;
import com.intellij.lang.javascript.psi.stubs.impl.JSFileStubBuilder;
import com.intellij.lang.javascript.psi.types.JSTypeSerializer;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.psi.PsiAnchor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.StubBasedPsiElement;
import com.intellij.psi.impl.source.PsiFileImpl;
import com.intellij.psi.impl.source.PsiFileWithStubSupport;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.ObjectStubBase;
import com.intellij.psi.tree.IStubFileElementType;
import com.intellij.reference.SoftReference;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ProcessingContext;

import java.text.CharacterIterator;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSStubBasedExpressionType extends JSEvaluableOnlyTypeBase implements JSEvaluableOnlyType {
  /**
   * Serialized types store the position in this array, so reordering or removing entries changes
   * which element type a stored index restores; a TypeScript class expression, for example, is
   * stored as 6. Elements of any type missing here cannot be serialized.
   */
  private static final IStubElementType<?, ?>[] ELEMENT_TYPES = new IStubElementType<?, ?>[]{
    JSStubElementTypes.OBJECT_LITERAL_EXPRESSION,
    JSStubElementTypes.FUNCTION_EXPRESSION, JSStubElementTypes.TYPESCRIPT_FUNCTION_EXPRESSION, FlowJSElementTypes.FLOW_JS_FUNCTION_EXPRESSION,
    ES6StubElementTypes.CLASS_EXPRESSION, FlowJSElementTypes.FLOW_JS_CLASS_EXPRESSION, JSStubElementTypes.TYPESCRIPT_CLASS_EXPRESSION
  };

  public JSStubBasedExpressionType(@NotNull final StubBasedPsiElement<?> element, @NotNull final JSTypeSource source) {
    super(source);
    anchor = new JSExpressionAstAnchor(element);
  }

  /**
   * Reads the two integers in the order serialize writes them after the base data: stub index
   * first, then element type index. Nothing is resolved here; the element is restored lazily.
   */
  public JSStubBasedExpressionType(@NotNull JSTypeSource source, @NotNull CharacterIterator inputStream) {
    super(source);
    final int stubIndex = JSTypeSerializer.readInt(inputStream);
    final int elementTypeIndex = JSTypeSerializer.readInt(inputStream);
    anchor = new JSExpressionStubAnchor(stubIndex, elementTypeIndex);
  }

  /**
   * Used by copyWithNewSource, so copies share one anchor and with it the cached indices or
   * restored element.
   */
  private JSStubBasedExpressionType(@NotNull JSExpressionAnchor anchor, @NotNull final JSTypeSource source) {
    super(source);
    this.anchor = anchor;
  }

  @Override
  public void serialize(@NotNull final StringBuilder outputStream) {
    super.serialize(outputStream);
    // In unit tests only, reports an AST anchor whose stub index was never supplied through
    // applyMappings.
    if (ApplicationManager.getApplication().isUnitTestMode() && anchor instanceof JSExpressionAstAnchor) {
      ((JSExpressionAstAnchor)anchor).assertStubIndexCached();
    }
    JSTypeSerializer.writeInt(anchor.getStubIndex(), outputStream);
    JSTypeSerializer.writeInt(anchor.getElementTypeIndex(), outputStream);
  }

  @Override
  protected int resolvedHashCodeImpl() {
    final JSExpression expression = findAssociatedExpression();
    // Hashes by the found expression and gives 0 when it cannot be found, which keeps it
    // consistent with the equality below.
    return expression == null ? 0 : expression.hashCode();
  }

  @Override
  protected boolean isEquivalentToWithSameClass(@NotNull JSType type, @Nullable ProcessingContext context, final boolean allowResolve) {
    // Compares the found expressions, not anchor kinds or indices; two types whose expressions
    // both cannot be found count as equal.
    return Objects.equals(findAssociatedExpression(), ((JSStubBasedExpressionType)type).findAssociatedExpression());
  }

  @NotNull
  @Override
  protected JSStubBasedExpressionType copyWithNewSource(@NotNull JSTypeSource source) {
    return new JSStubBasedExpressionType(anchor, source);
  }

  @Nullable
  public JSExpression findAssociatedExpression() {
    return anchor.findAssociatedExpression();
  }

  /**
   * Only AST anchors take mappings; a stub anchor already carries its stub index.
   */
  public void applyMappings(@NotNull final Map<StubBasedPsiElement<?>, ObjectStubBase<?>> mappings) {
    if (anchor instanceof JSExpressionAstAnchor) {
      ((JSExpressionAstAnchor)anchor).applyMappings(mappings);
    }
  }

  private interface JSExpressionAnchor {
    @Nullable
    JSExpression findAssociatedExpression();

    int getStubIndex();

    int getElementTypeIndex();
  }

  private class JSExpressionAstAnchor implements JSExpressionAnchor {
    @NotNull
    private final StubBasedPsiElement<?> myElement;
    /**
     * -1 marks a value not yet computed or supplied; both getters and applyMappings test for it.
     */
    private int myCachedStubIndex = -1;
    private int myCachedElementTypeIndex = -1;

    private JSExpressionAstAnchor(@NotNull final StubBasedPsiElement<?> element) {
      this.myElement = element;
    }

    @Nullable
    public JSExpression findAssociatedExpression() {
      return (JSExpression)myElement;
    }

    @Override
    public int getStubIndex() {
      // Computed once from the element's position among the file's stubs and then cached. If the
      // element has no stub, calcStubIndex gives -1 and this throws rather than let an invalid
      // index be serialized.
      int result = myCachedStubIndex;
      if (result == -1) {
        result = PsiAnchor.calcStubIndex(myElement);
        if (result == -1) {
          throw new IllegalArgumentException(myElement.getElementType().getExternalId() + " not found");
        }
        myCachedStubIndex = result;
      }
      return result;
    }

    @Override
    public int getElementTypeIndex() {
      // Looks up the element type's position in ELEMENT_TYPES and caches it; a type absent from
      // the array throws.
      int result = myCachedElementTypeIndex;
      if (result == -1) {
        //noinspection SuspiciousMethodCalls
        result = ArrayUtil.indexOf(ELEMENT_TYPES, myElement.getElementType());
        if (result == -1) {
          throw new IllegalArgumentException(myElement.getElementType().getExternalId() + " is not supported");
        }
        myCachedElementTypeIndex = result;
      }
      return result;
    }

    private void applyMappings(@NotNull final Map<StubBasedPsiElement<?>, ObjectStubBase<?>> mappings) {
      // A cached index wins, so mappings apply at most once per anchor. A missing mapping is
      // logged and leaves the index at -1, so getStubIndex later falls back to calcStubIndex.
      if (myCachedStubIndex == -1) {
        final ObjectStubBase<?> stub = mappings.get(myElement);
        if (stub == null) {
          Logger.getInstance(JSStubBasedExpressionType.class).error("Mapping was not found");
        }
        else {
          // In unit tests, checks that the mapped stub has the same element type as the element.
          if (ApplicationManager.getApplication().isUnitTestMode() && stub.getStubType() != myElement.getElementType()) {
            Logger.getInstance(JSStubBasedExpressionType.class).error(
              "Mappings are invalid: stub type = " + stub.getStubType() + ", myElement type = " + myElement.getElementType());
          }
          myCachedStubIndex = stub.getStubId();
        }
      }
    }

    private void assertStubIndexCached() {
      if (myCachedStubIndex == -1) {
        final PsiFile file = getScope();
        //noinspection ConstantConditions
        if (file instanceof PsiFileImpl) {
          final IStubFileElementType<?> elementType = ((PsiFileImpl)file).getElementTypeForStubBuilder();
          // Reports only for files built by the JS stub builder, where applyMappings is expected
          // to have run; for other files getStubIndex computes the index on demand.
          if (elementType != null && elementType.getBuilder() instanceof JSFileStubBuilder) {
            Logger.getInstance(JSStubBasedExpressionType.class).error("myStubIndex wasn't set");
          }
        }
      }
    }
  }

  private class JSExpressionStubAnchor implements JSExpressionAnchor {
    private final int myStubIndex;
    private final int myElementTypeIndex;
    /**
     * Soft cache of the restored element, so repeated lookups skip stub restoration; once the
     * garbage collector clears it, the element is restored again.
     */
    @Nullable private SoftReference<StubBasedPsiElement<?>> myRestoredElement;

    private JSExpressionStubAnchor(int stubIndex, int elementTypeIndex) {
      myStubIndex = stubIndex;
      myElementTypeIndex = elementTypeIndex;
    }

    @Nullable
    public JSExpression findAssociatedExpression() {
      final StubBasedPsiElement<?> restoredElement = SoftReference.deref(myRestoredElement);
      if (restoredElement != null) {
        return (JSExpression)restoredElement;
      }
      // Without a scope file there is nothing to restore from, so the result is null.
      final PsiFile scope = getScope();
      if (scope == null) {
        return null;
      }
      if (!(scope instanceof PsiFileWithStubSupport)) {
        Logger.getInstance(JSStubBasedExpressionType.class).error("Not PsiFileWithStubSupport:" + scope.getClass());
        return null;
      }
      // Restores the element of the stored type at the stored stub index; a result that is not a
      // JSExpression is logged and yields null without being cached.
      final PsiElement element = PsiAnchor.restoreFromStubIndex((PsiFileWithStubSupport)scope, myStubIndex, ELEMENT_TYPES[myElementTypeIndex], false);
      if (!(element instanceof JSExpression)) {
        Logger.getInstance(JSStubBasedExpressionType.class).error("Not JSExpression: " + element + " expected element type: " + ELEMENT_TYPES[myElementTypeIndex].getExternalId() + " file: " + scope.getName() + " index: " + myStubIndex);
        return null;
      }
      myRestoredElement = new SoftReference<>((StubBasedPsiElement<?>)element);
      return (JSExpression)element;
    }

    @Override
    public int getStubIndex() {
      return myStubIndex;
    }

    @Override
    public int getElementTypeIndex() {
      return myElementTypeIndex;
    }
  }

  @NotNull
  private final JSExpressionAnchor anchor;

  @Override
  public void evaluate(@NotNull JSTypeEvaluator evaluator) {
    final JSExpression expression = findAssociatedExpression();
    if (expression != null) {
      // Strict evaluation is turned off for an empty object literal, and the previous strictness
      // is restored once the expression's types have been added to the evaluator.
      final boolean oldState = evaluator.getEvaluateContext().startEvaluationWithStrictness(!JSTypeEvaluator.isEmptyJSObjectLiteral(expression));
      evaluator.evaluateTypes(expression);
      evaluator.getEvaluateContext().finishEvaluationWithStrictness(oldState);
    }
  }
}
