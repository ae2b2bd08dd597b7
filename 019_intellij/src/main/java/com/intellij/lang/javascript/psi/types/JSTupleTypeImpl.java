/*
 * Models a tuple type as an ordered composite of element types. Its text is a bracketed list
 * joined by commas, and the serialized form adds a "#tuple" prefix, plus "!" when strict. A strict
 * tuple checks assignment from another tuple position by position; all other cases go to the
 * inherited check. When the base common check gives no settled answer, the tuple is widened to an
 * array of its elements' common type, and that array decides. Every tuple built from this one,
 * whether by transformation or by dropping a prefix, keeps the strict flag.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.types.primitives.JSNullType;
import com.intellij.util.ProcessingContext;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSTupleTypeImpl extends JSCompositeTypeBaseImpl {

  /**
   * When true, a tuple source is matched element by element instead of through the inherited
   * check; it is also serialized as "!" after "#tuple".
   */
  private final boolean myStrict;

  public JSTupleTypeImpl(JSTypeSource source,
                         Collection<JSType> _types,
                         boolean strict) {
    super(source, _types);
    myStrict = strict;
  }

  @NotNull
  @Override
  protected String getTypeSeparator() {
    return ",";
  }

  @NotNull
  @Override
  public String getTypeText(TypeTextFormat format) {
    // Only the serialized format gets the "#tuple" prefix (with "!" if strict); every other format
    // shows just the bracketed list.
    final String nested = "[" + super.getTypeText(format) + "]";
    return format == TypeTextFormat.SERIALIZED ? "#tuple" + (myStrict ? "!" : "") + nested : nested;
  }

  @Override
  protected String getNestedTypePresentation(TypeTextFormat format, JSType t) {
    // In presentable text a null element is shown as "*" instead of its normal presentation.
    if (format == TypeTextFormat.PRESENTABLE && t instanceof JSNullType) {
      return "*";
    }
    return super.getNestedTypePresentation(format, t);
  }

  @NotNull
  @Override
  protected JSCompositeTypeBaseImpl createType(@NotNull List<JSType> transformedTypes, @NotNull JSTypeSource newSource) {
    return new JSTupleTypeImpl(newSource, transformedTypes, myStrict);
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @Nullable ProcessingContext processingContext) {
    if (myStrict && elementType instanceof JSTupleTypeImpl) {
      final List<JSType> elementTypes = ((JSTupleTypeImpl)elementType).getTypes();
      final List<JSType> currentTypes = getTypes();

      // The source tuple may be longer than this one, and its extra trailing elements are ignored;
      // a shorter one fails. E.g. target [number,string] accepts [number,string,boolean] when the
      // first two match, and rejects [number].
      if (elementTypes.size() < currentTypes.size()) return false;

      for (int i = 0; i < currentTypes.size(); i++) {
        final JSType nestedCurrent = currentTypes.get(i);
        final JSType nestedElement = elementTypes.get(i);
        if (!nestedCurrent.isDirectlyAssignableType(nestedElement, processingContext)) return false;
      }
      return true;
    }

    return super.isDirectlyAssignableTypeImpl(elementType, processingContext);
  }

  @Nullable
  public JSType getTypeByIndex(int index) {
    // Out-of-range indexes, negative or past the end, return null rather than throwing.
    if (index < 0) return null;
    final List<JSType> types = getTypes();
    if (index >= types.size()) return null;
    return types.get(index);
  }

  @Nullable
  public JSType excludePrefix(int length) {
    // A length of zero or less returns this same instance; a length equal to the size gives an
    // empty tuple, and a larger one gives null. E.g. [a,b,c] with length 1 gives [b,c].
    if (length <= 0) return this;
    if (length > getTypes().size()) return null;
    final List<JSType> newTypes = getTypes().subList(length, getTypes().size());
    return new JSTupleTypeImpl(getSource(), newTypes, myStrict);
  }

  @NotNull
  @Override
  protected JSTypeCastUtil.AssignableResult isDirectlyAssignableTypeCommon(@NotNull JSType elementType,
                                                                           @Nullable ProcessingContext processingContext) {
    JSTypeCastUtil.AssignableResult assignableResult = super.isDirectlyAssignableTypeCommon(elementType, processingContext);
    // A settled answer from the base check is final; otherwise the array view's verdict is wrapped
    // as strict so callers treat it as settled.
    if (assignableResult.isStrict()) return assignableResult;
    return JSTypeCastUtil.toStrictAssignable(toArrayType(true).isDirectlyAssignableType(elementType, processingContext));
  }

  public JSType toArrayType(boolean allowResolve) {
    final JSTypeSource source = getSource();
    List<JSType> types = getTypes();
    // Each element is wrapped in a provider lambda because getCommonType takes providers, not
    // types.
    Collection<JSTypeUtils.TypeProvider> providers = types.stream().map(el -> (JSTypeUtils.TypeProvider)(() -> el)).collect(Collectors.toList());
    JSType commonType = JSTypeUtils.getCommonType(providers, source.getSourceElement(), allowResolve);
    // a null common type is widened to any
    if (commonType instanceof JSNullType) commonType = JSAnyType.get(source.getSourceElement(), false);
    // The resulting array keeps this tuple's source.
    return new JSArrayTypeImpl(commonType, source);
  }

  @NotNull
  @Override
  public JSType substitute() {
    return toArrayType(true);
  }
}
