/*
 * Base for types built from an ordered list of member types. Subclasses supply the text separator
 * and a createType factory. The constructors copy the given members into an unmodifiable list, and
 * text, visiting, equivalence and copying all work from that list. Every copy is built through
 * createType, so it keeps the concrete subclass.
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
   * Undefined and null are the two types counted as empty.
   */
  public static boolean isEmptyType(@NotNull JSType type) {
    return type instanceof JSUndefinedType || type instanceof JSNullType;
  }

  /**
   * Keeps the order the members were given in, and it cannot be changed after construction. Null
   * members can come in through the varargs constructor, and getTypeText skips them.
   */
  private final List<JSType> myTypes;

  public JSCompositeTypeBaseImpl(final JSTypeSource source, final JSType... _types) {
    super(source);
    final ArrayList<JSType> list = new ArrayList<JSType>(_types.length);
    Collections.addAll(list, _types);
    myTypes = Collections.unmodifiableList(list);
  }

  public JSCompositeTypeBaseImpl(final JSTypeSource source, final Collection<JSType> _types) {
    super(source);

    final ArrayList<JSType> list = new ArrayList<JSType>(_types);
    myTypes = Collections.unmodifiableList(list);
  }

  @NotNull
  public String getTypeText(final TypeTextFormat format) {
    final boolean isTypeScriptCodeFormat = format == TypeTextFormat.CODE && isTypeScript();

    // Outside TypeScript, code format collapses the whole composite into one placeholder: "*" for
    // ECMA, "any" for anything else. TypeScript code and every other format list the members.
    if (format == TypeTextFormat.CODE && !isTypeScriptCodeFormat) {
      return isEcma() ? "*" : "any";
    }
    final StringBuilder b = new StringBuilder();

    for (final JSType t : myTypes) {
      if (t == null) continue;
      // The separator goes only between members that are written, so a skipped null leaves no
      // doubled separator.
      if (b.length() != 0) b.append(getTypeSeparator());

      // Parentheses keep grouping clear. A nested composite of a different subclass, or a function
      // type, is wrapped. A nested composite of the same subclass is written bare, so its members
      // read as part of this list.
      final boolean shouldWrap = t instanceof JSCompositeTypeBaseImpl && getClass() != t.getClass() ||
                                 t instanceof JSFunctionTypeImpl;
      if (shouldWrap) b.append("(");
      b.append(t.getTypeText(format));
      if (shouldWrap) b.append(")");
    }
    return b.toString();
  }

  public boolean isDirectlyAssignableType(@Nullable final JSType rType, @Nullable final ProcessingContext context) {
    // At this level every rType, including null, is reported as not assignable.
    return false;
  }

  public boolean isEquivalentTo(final JSType _t, final ProcessingContext context) {
    // Composites of the same subclass compare member by member in order and must have the same
    // length. For example, [A,B] against [B,A] fails unless A and B are equivalent, and [A]
    // against [A,B] fails on the final check for leftover members.
    if (_t instanceof JSCompositeTypeBaseImpl && _t.getClass() == getClass()) {
      final Iterator<JSType> iterator = ((JSCompositeTypeBaseImpl)_t).getTypes().iterator();
      for (final JSType jsType : getTypes()) {
        if (iterator.hasNext() && jsType.isEquivalentTo(iterator.next(), context)) continue;
        return false;
      }
      return !iterator.hasNext();
    }
    else {
      return JSTypeCastUtil.isEquivalentCommon(this, _t, context);
    }
  }

  @NotNull
  public List<JSType> getTypes() {
    return myTypes;
  }

  @Override
  public void accept(final JSRecursiveTypeVisitor visitor) {
    visitor.visitJSCompositeBaseType(this);
  }

  public void acceptChildren(final JSRecursiveTypeVisitor visitor) {
    for (final JSType type : myTypes) {
      type.accept(visitor);
    }
  }

  @Nullable
  public JSClass resolveClass() {
    return null;
  }

  protected abstract String getTypeSeparator();

  /**
   * Each member is transformed on its own, and the result is rebuilt through the subclass factory,
   * so the kind of composite is kept.
   */
  protected final JSType copyTypeHierarchy(@NotNull Function<JSType, JSType> childTransform, @Nullable JSTypeSource newSource) {
    List<JSType> newTypes = new ArrayList<JSType>();

    for (JSType jsType : getTypes()) {
      newTypes.add(JSTypeUtils.transformTypeHierarchySafe(jsType, childTransform, newSource));
    }
    return createType(newTypes, getSourceForCopy(newSource));
  }

  protected abstract JSCompositeTypeBaseImpl createType(@NotNull List<JSType> types, @NotNull JSTypeSource source);

  @NotNull
  @Override
  public JSType copyWithNewSource(@NotNull JSTypeSource source) {
    // Passes the existing unmodifiable member list straight to the factory without making a new
    // list.
    return createType(getTypes(), source);
  }

  @Nullable
  protected JSType getSimpleCompositeTypeResult() {
    List<JSType> types = getTypes();

    if (types.size() == 1) {
      return ContainerUtil.getFirstItem(types, null);
    } else if (types.isEmpty()) {
      return JSAnyType.get(getSource().getSourceElement(), isExplicitlyDeclared());
    }
    return null;
  }

  protected Collection<JSRecordType> getNestedTypesAsRecordType() {
    // Returns each member's record form, in the same order as the members.
    return ContainerUtil.map(getTypes(), new Function<JSType, JSRecordType>() {
      @Override
      public JSRecordType fun(JSType type) {
        return type.asRecordType();
      }
    });
  }
}
