/*
 * Refers to an expression of one of a fixed set of stub-based element kinds, through one of two
 * anchors. When built from a live element, an AST anchor holds that element and lazily computes
 * its stub index and its position in ELEMENT_TYPES. When built from a stream, a stub anchor holds
 * those two ints and restores the element from the scope file on demand, caching it behind a soft
 * reference. serialize writes the stub index and then the element-type index, the order the stream
 * constructor reads them. applyMappings can fill the AST anchor's stub index from a stub map
 * beforehand. Hash and equivalence both resolve the type to its expression.
 */
package com.intellij.lang.javascript.psi.types.evaluable;

import com.intellij.lang.ecmascript6.ES6StubElementTypes;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.flow.FlowJSElementTypes;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSType;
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
import com.intellij.psi.tree.IElementType;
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
   * A type's position in this array is what gets serialized, so reordering entries would make
   * stored indices restore the wrong element type.
   */
  private static final IElementType[] ELEMENT_TYPES = {
    JSStubElementTypes.OBJECT_LITERAL_EXPRESSION,
    JSStubElementTypes.FUNCTION_EXPRESSION,
    JSStubElementTypes.TYPESCRIPT_FUNCTION_EXPRESSION,
    FlowJSElementTypes.FLOW_JS_FUNCTION_EXPRESSION,
    ES6StubElementTypes.CLASS_EXPRESSION,
    FlowJSElementTypes.FLOW_JS_CLASS_EXPRESSION,
    JSStubElementTypes.TYPESCRIPT_CLASS_EXPRESSION
  };

  @NotNull
  private final JSExpressionAnchor myAnchor;

  public JSStubBasedExpressionType(@NotNull StubBasedPsiElement<?> element, @NotNull JSTypeSource source) {
    super(source);
    myAnchor = new JSExpressionAstAnchor(element);
  }

  public JSStubBasedExpressionType(@NotNull JSTypeSource source, @NotNull CharacterIterator inputStream) {
    super(source);
    int stubIndex = JSTypeSerializer.readInt(inputStream);
    int elementTypeIndex = JSTypeSerializer.readInt(inputStream);
    myAnchor = new JSExpressionStubAnchor(stubIndex, elementTypeIndex);
  }

  /**
   * The anchor instance, with its caches, is shared with copies made by copyWithNewSource.
   */
  private JSStubBasedExpressionType(@NotNull JSExpressionAnchor anchor, @NotNull JSTypeSource source) {
    super(source);
    myAnchor = anchor;
  }

  @Override
  public void serialize(@NotNull StringBuilder outputStream) {
    super.serialize(outputStream);
    // Only in unit test mode, checks that the stub index was filled earlier, for example by
    // applyMappings.
    if (ApplicationManager.getApplication().isUnitTestMode() && myAnchor instanceof JSExpressionAstAnchor) {
      ((JSExpressionAstAnchor)myAnchor).assertStubIndexCached();
    }
    // For an AST anchor this may compute the index now and throw IllegalArgumentException if it
    // cannot be found.
    JSTypeSerializer.writeInt(myAnchor.getStubIndex(), outputStream);
    JSTypeSerializer.writeInt(myAnchor.getElementTypeIndex(), outputStream);
  }

  @Override
  protected int resolvedHashCodeImpl() {
    // Hashing may restore the element from the file through a stub anchor; a type that cannot be
    // resolved hashes to 0.
    JSExpression expression = findAssociatedExpression();
    return expression == null ? 0 : expression.hashCode();
  }

  @Override
  protected boolean isEquivalentToWithSameClass(@NotNull JSType type, @Nullable ProcessingContext context, boolean allowResolve) {
    // The source element is not compared; two types that both fail to resolve (both null) count as
    // equivalent.
    return Objects.equals(findAssociatedExpression(),
                          ((JSStubBasedExpressionType)type).findAssociatedExpression());
  }

  @NotNull
  @Override
  protected JSStubBasedExpressionType copyWithNewSource(@NotNull JSTypeSource source) {
    return new JSStubBasedExpressionType(myAnchor, source);
  }

  @Nullable
  public JSExpression findAssociatedExpression() {
    return myAnchor.findAssociatedExpression();
  }

  public void applyMappings(@NotNull Map<StubBasedPsiElement<?>, ObjectStubBase<?>> mappings) {
    if (myAnchor instanceof JSExpressionAstAnchor) {
      ((JSExpressionAstAnchor)myAnchor).applyMappings(mappings);
    }
  }

  private interface JSExpressionAnchor {
    @Nullable
    JSExpression findAssociatedExpression();

    int getStubIndex();
    int getElementTypeIndex();
  }

  /**
   * Inner, not static, because assertStubIndexCached needs the outer type's getScope.
   */
  private class JSExpressionAstAnchor implements JSExpressionAnchor {
    @NotNull
    private final StubBasedPsiElement<?> myElement;
    /**
     * A value of -1 means not computed yet, for both cached indices.
     */
    private int myCachedStubIndex;
    private int myCachedElementTypeIndex;

    private JSExpressionAstAnchor(@NotNull StubBasedPsiElement<?> element) {
      myCachedStubIndex = -1;
      myCachedElementTypeIndex = -1;
      myElement = element;
    }

    @Nullable
    @Override
    public JSExpression findAssociatedExpression() {
      return (JSExpression)myElement;
    }

    @Override
    public int getStubIndex() {
      // Computes the index on first use and caches it; a -1 from calcStubIndex is thrown as an
      // error and not cached, so the next call tries again.
      int stubIndex = myCachedStubIndex;
      if (stubIndex == -1) {
        stubIndex = PsiAnchor.calcStubIndex(myElement);
        if (stubIndex == -1) {
          throw new IllegalArgumentException(myElement.getElementType().getExternalId() + " not found");
        }
        myCachedStubIndex = stubIndex;
      }
      return stubIndex;
    }

    @Override
    public int getElementTypeIndex() {
      int elementTypeIndex = myCachedElementTypeIndex;
      if (elementTypeIndex == -1) {
        // A function expression element gives index 1; a type not listed in ELEMENT_TYPES throws.
        elementTypeIndex = ArrayUtil.indexOf(ELEMENT_TYPES, myElement.getElementType());
        if (elementTypeIndex == -1) {
          throw new IllegalArgumentException(myElement.getElementType().getExternalId() + " is not supported");
        }
        myCachedElementTypeIndex = elementTypeIndex;
      }
      return elementTypeIndex;
    }

    private void applyMappings(@NotNull Map<StubBasedPsiElement<?>, ObjectStubBase<?>> mappings) {
      // Only fills an index that is still missing; an index already cached or computed is never
      // overwritten.
      if (myCachedStubIndex == -1) {
        ObjectStubBase<?> stub = mappings.get(myElement);
        if (stub == null) {
          Logger.getInstance(JSStubBasedExpressionType.class).error("Mapping was not found");
        }
        else {
          if (ApplicationManager.getApplication().isUnitTestMode()) {
            // In unit test mode a stub of a different type is reported as an error, but its id is
            // still used below.
            if (stub.getStubType() != myElement.getElementType()) {
              Logger.getInstance(JSStubBasedExpressionType.class).error("Mappings are invalid: "
                                                                        + "stub type = " + stub.getStubType()
                                                                        + ", myElement type = " + myElement.getElementType());
            }
          }
          // The stub id becomes the index that getStubIndex returns and serialize writes, with no
          // later call to calcStubIndex.
          myCachedStubIndex = stub.getStubId();
        }
      }
    }

    private void assertStubIndexCached() {
      if (myCachedStubIndex == -1) {
        PsiFile scope = getScope();
        // Only files whose stub builder is JSFileStubBuilder are reported; a missing index in any
        // other file passes silently.
        if (scope instanceof PsiFileImpl) {
          IStubFileElementType<?> elementType = ((PsiFileImpl)scope).getElementTypeForStubBuilder();
          if (elementType != null && elementType.getBuilder() instanceof JSFileStubBuilder) {
            Logger.getInstance(JSStubBasedExpressionType.class).error("myStubIndex wasn't set");
          }
        }
      }
    }
  }

  /**
   * Created only by the stream constructor; the soft reference lets the restored element be
   * collected, which forces a new restore on the next lookup.
   */
  private class JSExpressionStubAnchor implements JSExpressionAnchor {
    private final int myStubIndex;
    private final int myElementTypeIndex;
    @Nullable
    private SoftReference<StubBasedPsiElement<?>> myRestoredElement;

    private JSExpressionStubAnchor(int stubIndex, int elementTypeIndex) {
      myStubIndex = stubIndex;
      myElementTypeIndex = elementTypeIndex;
    }

    @Nullable
    @Override
    public JSExpression findAssociatedExpression() {
      // deref gives null both before the first restore and after the element has been collected.
      JSExpression expression = (JSExpression)SoftReference.deref(myRestoredElement);
      if (expression != null) {
        return expression;
      }
      PsiFile file = getScope();
      // With no scope file the result is null and no error is logged.
      if (file == null) {
        return null;
      }
      if (!(file instanceof PsiFileWithStubSupport)) {
        Logger.getInstance(JSStubBasedExpressionType.class).error("Not PsiFileWithStubSupport:" + file.getClass());
        return null;
      }
      // Maps the stored position back through the same array that getElementTypeIndex searched.
      IElementType type = ELEMENT_TYPES[myElementTypeIndex];
      PsiElement element = PsiAnchor.restoreFromStubIndex((PsiFileWithStubSupport)file, myStubIndex, type, false);
      // A null result also fails this check and is logged with the expected type, the file name
      // and the index.
      if (!(element instanceof JSExpression)) {
        Logger.getInstance(JSStubBasedExpressionType.class).error("Not JSExpression: " + element
                                                                  + " expected element type: " + type.getExternalId()
                                                                  + " file: " + file.getName()
                                                                  + " index: " + myStubIndex);
        return null;
      }
      StubBasedPsiElement<?> stubBasedPsiElement = (StubBasedPsiElement<?>)element;
      // Caches the element so that later calls skip the stub-index restore.
      myRestoredElement = new SoftReference<>(stubBasedPsiElement);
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
}
