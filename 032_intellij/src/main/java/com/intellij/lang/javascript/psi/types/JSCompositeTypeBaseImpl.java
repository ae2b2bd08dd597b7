/*
 * Base for types made of an ordered list of member types, with subclasses supplying the separator
 * used in text and a factory, createType, for new instances of their own kind. The member list is
 * copied into an unmodifiable list at construction and is never changed afterward. Text rendering,
 * equivalence, visiting and hierarchy copying all walk that list in order. Copying rebuilds
 * through createType, so the result keeps the subclass's concrete class.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.types.primitives.JSNullType;
import com.intellij.lang.javascript.psi.types.primitives.JSUndefinedType;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JSCompositeTypeBaseImpl extends JSTypeBaseImpl implements JSType.CompositeStructure {
  /**
   * Order matters: isEquivalentTo compares members position by position.
   */
  private final List<JSType> myTypes;

  /**
   * Treats only undefined and null as empty; every other type, the "any" type included, returns
   * false.
   */
  public static boolean isEmptyType(@NotNull JSType type) {
    if (type == null) {
      throw new IllegalArgumentException(
        String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "type", "com/intellij/lang/javascript/psi/types/JSCompositeTypeBaseImpl", "isEmptyType"));
    }
    return type instanceof JSUndefinedType || type instanceof JSNullType;
  }

  public JSCompositeTypeBaseImpl(JSTypeSource source, JSType... _types) {
    super(source);
    // Copying into a new list means later changes to the caller's array or collection cannot reach
    // this type.
    ArrayList<JSType> list = new ArrayList<>(_types.length);
    Collections.addAll(list, _types);
    myTypes = Collections.unmodifiableList(list);
  }

  public JSCompositeTypeBaseImpl(JSTypeSource source, Collection<JSType> _types) {
    super(source);
    ArrayList<JSType> list = new ArrayList<>(_types);
    myTypes = Collections.unmodifiableList(list);
  }

  @Override
  @NotNull
  public String getTypeText(TypeTextFormat format) {
    // Outside TypeScript, CODE format cannot spell a composite, so it falls back to "*" when
    // isEcma() holds and "any" otherwise. Every other format renders the members.
    boolean isTypeScriptCodeFormat = format == TypeTextFormat.CODE && isTypeScript();
    if (format == TypeTextFormat.CODE && !isTypeScriptCodeFormat) {
      String s = isEcma() ? "*" : "any";
      if (s == null) {
        throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "com/intellij/lang/javascript/psi/types/JSCompositeTypeBaseImpl", "getTypeText"));
      }
      return s;
    }
    StringBuilder b = new StringBuilder();
    for (JSType t : myTypes) {
      // Null members are skipped, and a separator is added only once something has been written,
      // so no separator leads or doubles up.
      if (t == null) continue;
      if (b.length() != 0) b.append(getTypeSeparator());
      // Nested composites of a different class and function types are parenthesized, while a
      // nested composite of the same class is written inline. With a separator of "|", members A,
      // a function type F and a composite C of another subclass give "A|(F)|(C)".
      boolean shouldWrap = t instanceof JSCompositeTypeBaseImpl && getClass() != t.getClass() || t instanceof JSFunctionTypeImpl;
      if (shouldWrap) b.append("(");
      b.append(t.getTypeText(format));
      if (shouldWrap) b.append(")");
    }
    String s = b.toString();
    if (s == null) {
      throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "com/intellij/lang/javascript/psi/types/JSCompositeTypeBaseImpl", "getTypeText"));
    }
    return s;
  }

  @Override
  public boolean isDirectlyAssignableType(@Nullable JSType target, @Nullable ProcessingContext processingContext) {
    // Assignability falls back to equivalence, so a composite is assignable only from a type
    // equivalent to it.
    return isEquivalentTo(target, processingContext);
  }

  @Override
  public boolean isEquivalentTo(JSType type, ProcessingContext context) {
    // Same concrete class: members are compared pairwise in order and the lengths must match.
    // [A,B] against [A,B,C] fails at the final hasNext, and [A,B] against [B,A] fails unless A and
    // B are equivalent. Any other type goes to the shared cast utility.
    if (type instanceof JSCompositeTypeBaseImpl && type.getClass() == getClass()) {
      Iterator<JSType> iterator = ((JSCompositeTypeBaseImpl)type).getTypes().iterator();
      for (JSType jsType : getTypes()) {
        if (!iterator.hasNext() || !jsType.isEquivalentTo(iterator.next(), context)) return false;
      }
      return !iterator.hasNext();
    }

    return JSTypeCastUtil.isEquivalentCommon(this, type, context);
  }

  @NotNull
  public List<JSType> getTypes() {
    List<JSType> types = myTypes;
    if (types == null) {
      throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "com/intellij/lang/javascript/psi/types/JSCompositeTypeBaseImpl", "getTypes"));
    }
    return types;
  }

  @Override
  public void accept(JSRecursiveTypeVisitor typeProcessor) {
    // accept reports only this type; members are visited through acceptChildren in list order.
    typeProcessor.visitJSCompositeBaseType(this);
  }

  @Override
  public void acceptChildren(JSRecursiveTypeVisitor typeProcessor) {
    for (JSType type : myTypes) {
      type.accept(typeProcessor);
    }
  }

  @Override
  @Nullable
  public JSClass resolveClass() {
    // A composite never resolves to a single class.
    return null;
  }

  protected abstract String getTypeSeparator();

  @Override
  protected final JSType copyTypeHierarchy(@NotNull final Function<JSType, JSType> childTransform, @Nullable JSTypeSource newSource) {
    if (childTransform == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "childTransform", "com/intellij/lang/javascript/psi/types/JSCompositeTypeBaseImpl", "copyTypeHierarchy"));
    }
    // Each member is transformed with the same newSource, and the outer type gets
    // getSourceForCopy(newSource), built through createType so the subclass's kind is kept.
    List<JSType> newTypes = new ArrayList<>();
    for (JSType jsType : getTypes()) {
      newTypes.add(JSTypeUtils.transformTypeHierarchySafe(jsType, childTransform, newSource));
    }
    return createType(newTypes, getSourceForCopy(newSource));
  }

  protected abstract JSCompositeTypeBaseImpl createType(@NotNull List<JSType> _types, @NotNull JSTypeSource _source);

  @NotNull
  @Override
  public JSType copyWithNewSource(@NotNull JSTypeSource source) {
    if (source == null) {
      throw new IllegalArgumentException(
        String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "source", "com/intellij/lang/javascript/psi/types/JSCompositeTypeBaseImpl", "copyWithNewSource"));
    }
    // Passes the existing member list, so only the outer source changes; members keep their own
    // sources.
    JSCompositeTypeBaseImpl copy = createType(getTypes(), source);
    if (copy == null) {
      throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "com/intellij/lang/javascript/psi/types/JSCompositeTypeBaseImpl", "copyWithNewSource"));
    }
    return copy;
  }

  @Nullable
  protected JSType getSimpleCompositeTypeResult() {
    final List<JSType> types = getTypes();
    // One member returns that member itself, for example [string] gives string. No members gives
    // the "any" instance for the source element's dialect and explicitness. Two or more return
    // null, and the caller must handle the composite.
    if (types.size() == 1) return ContainerUtil.getFirstItem(types);
    if (types.isEmpty()) return JSAnyType.get(getSource().getSourceElement(), isExplicitlyDeclared());
    return null;
  }

  protected Collection<JSRecordType> getNestedTypesAsRecordType() {
    // Each member's asRecordType result is kept in list order, so the output has one entry per
    // member.
    return ContainerUtil.map(getTypes(), new Function<JSType, JSRecordType>() {
      @Override
      public JSRecordType fun(JSType type) {
        return type.asRecordType();
      }
    });
  }

}
