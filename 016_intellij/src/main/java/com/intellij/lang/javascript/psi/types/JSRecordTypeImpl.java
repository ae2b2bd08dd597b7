/*
 * Models a structural object type as an ordered, read-only list of members: property, call and
 * index signatures. The constructor folds properties that share a name into one property whose
 * type is a nested record of call signatures, but only when each of them has a function type.
 * Assignability collects the other record's properties by name and its call signatures, then
 * requires each required property and each call signature here to find a compatible counterpart
 * there. Rendering, equivalence, visiting and copying all walk the same member list.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.QualifiedItemProcessor;
import com.intellij.lang.javascript.psi.types.primitives.JSObjectType;
import com.intellij.lang.javascript.psi.types.primitives.JSUndefinedType;
import com.intellij.lang.javascript.psi.types.primitives.JSVoidType;
import com.intellij.psi.PsiElement;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;

import gnu.trove.THashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSRecordTypeImpl extends JSTypeBaseImpl implements JSRecordType, JSType.CompositeStructure {

  /**
   * Members in declaration order after overload merging; the list can't be modified, and it can
   * still hold repeated names when merging was abandoned.
   */
  @NotNull private final List<TypeMember> myTypeMembers;

  /**
   * A call signature, or a construct signature when hasNew is set, wrapping one function type.
   */
  public static class CallSignature implements TypeMember {
    final boolean hasNew;
    @NotNull final JSFunctionTypeImpl functionType;

    public CallSignature(boolean hasNew, @NotNull JSFunctionTypeImpl functionType) {
      this.hasNew = hasNew;
      this.functionType = functionType;
    }

    public boolean hasNew() {
      return hasNew;
    }

    @NotNull
    public JSFunctionTypeImpl getFunctionType() {
      return functionType;
    }

    public boolean isEquivalentTo(TypeMember t) {
      if (!(t instanceof CallSignature)) return false;
      // Both the new flag and the function types must match; no processing context is passed down.
      return ((CallSignature)t).hasNew() == hasNew() && ((CallSignature)t).getFunctionType().isEquivalentTo(getFunctionType(), null);
    }

    @Nullable
    public PsiElement getSource() {
      return functionType.getSource().getSourceElement();
    }
  }

  /**
   * Either type may be null; the getters read a null as the any type, while the raw fields keep
   * the null.
   */
  public static class IndexSignature implements TypeMember {
    final JSType parameterType;
    final JSType type;
    private final PsiElement mySource;

    public IndexSignature(JSType parameterType, JSType type, PsiElement source) {
      mySource = source;
      this.parameterType = parameterType;
      this.type = type;
    }

    @NotNull
    public JSType getParameterType() {
      // Falling back to any here means equivalence checks and copies always get a non-null type to
      // work with.
      JSType type = parameterType != null ? parameterType : JSAnyType.get(null, false);
      return type;
    }

    @NotNull
    public JSType getType() {
      JSType type = this.type != null ? this.type : JSAnyType.get(null, false);
      return type;
    }

    public boolean isEquivalentTo(TypeMember t) {
      if (!(t instanceof IndexSignature)) return false;
      return getParameterType().isEquivalentTo(((IndexSignature)t).getParameterType(), null) &&
             getType().isEquivalentTo(((IndexSignature)t).getType(), null);
    }

    @Nullable
    public PsiElement getSource() {
      return mySource;
    }
  }

  public static class PropertySignature implements TypeMember {
    @NotNull public final String name;
    @Nullable public final JSType type;
    public final boolean optional;
    @Nullable
    private PsiElement mySource;

    public PropertySignature(@NotNull String name, @Nullable JSType type, boolean optional, @Nullable PsiElement source) {
      this(name, type, optional);
      mySource = source;
    }

    public PropertySignature(@NotNull String name, @Nullable JSType type, boolean optional) {
      this.name = name;
      this.type = type;
      this.optional = optional;
    }

    @NotNull
    public String getName() {
      return name;
    }

    @Nullable
    public JSType getType() {
      return type;
    }

    public boolean isEquivalentTo(TypeMember t) {
      if (this == t) return true;
      if (!(t instanceof PropertySignature)) return false;

      // Equal names, equivalent types or both types null, and the same optional flag.
      return  name.equals(((PropertySignature)t).name) &&
              (type != null ? type.isEquivalentTo(((PropertySignature)t).getType(), null) : ((PropertySignature)t).getType() == null) &&
              optional == ((PropertySignature)t).optional;
    }

    @Nullable
    public PsiElement getSource() {
      return mySource;
    }
  }

  public JSRecordTypeImpl(@NotNull JSTypeSource source, @NotNull List<TypeMember> typeMembers) {
    super(source);

    // merge overloaded properties: let's say { someProp(a: number) : void ; someProp(a: string) : string } ->
    // { someProp: { (a: number) : void; (a: string) : string} }
    Map<String, List<PropertySignature>> overloads = new THashMap<>();
    // Becomes true only when a name is seen a second time; while false, the given list is wrapped
    // as is and nothing is copied.
    boolean hasOverloads = false;
    for (TypeMember member : typeMembers) {
      if (member instanceof PropertySignature) {
        String name = ((PropertySignature)member).getName();
        List<PropertySignature> addedWithSameName = overloads.get(name);
        if (addedWithSameName == null) {
          overloads.put(name, new SmartList<>((PropertySignature)member));
        }
        else {
          hasOverloads = true;
          addedWithSameName.add((PropertySignature)member);
        }
      }
    }
    if (hasOverloads) {
      ArrayList<TypeMember> newTypeMembers = new ArrayList<>(typeMembers.size());
      // The label lets a member whose overloads include a non-function type skip straight to the
      // next member, dropping the partly built merge.
      outer:
      for (TypeMember member : typeMembers) {
        if (!(member instanceof PropertySignature)) {
          newTypeMembers.add(member);
          continue;
        }

        String name = ((PropertySignature)member).getName();
        List<PropertySignature> signaturesToMerge = overloads.get(name);
        // A null entry means the name was merged at its first occurrence and removed from the map,
        // so this later member with that name is dropped.
        if (signaturesToMerge == null) {
          // already added
        } else if (signaturesToMerge.size() == 1) {
          // A name seen once keeps its original signature.
          newTypeMembers.add(signaturesToMerge.get(0));
        } else {
          List<TypeMember> toMerge = new ArrayList<>(signaturesToMerge.size());
          boolean isAllMergedSignatureOptional = true;
          for (PropertySignature signature : signaturesToMerge) {
            if (!signature.optional) {
              isAllMergedSignatureOptional = false;
            }

            JSType type = signature.getType();
            // The map entry is not removed on this path, so every later member with the same name
            // also reaches here and is kept individually.
            if (!(type instanceof JSFunctionTypeImpl)) {
              newTypeMembers.add(member);
              continue outer;
            }
            toMerge.add(new CallSignature(false, (JSFunctionTypeImpl)type));
          }

          // The merged property is optional only if all overloads are: someProp?(a: number): void
          // plus someProp(a: string): string gives a required someProp. The nested record holds
          // only call signatures, so its own constructor finds nothing to merge.
          newTypeMembers.add(new PropertySignature(name, new JSRecordTypeImpl(source, toMerge), isAllMergedSignatureOptional));
          // Removing the name makes later members with it hit the null case above and be dropped.
          overloads.remove(name);
        }
      }
      myTypeMembers = Collections.unmodifiableList(newTypeMembers);
    } else {
      myTypeMembers = Collections.unmodifiableList(typeMembers);
    }
  }

  @Override
  @NotNull
  public String getTypeText(TypeTextFormat format) {
    // Produces text such as {[a.b]?: T, new(...)} where T is the property type's own text; only
    // property and call signatures add text of their own.
    StringBuilder builder = new StringBuilder("{");
    String prefix = "";

    for (TypeMember typeMember : myTypeMembers) {
      builder.append(prefix);

      if (typeMember instanceof JSRecordTypeImpl.PropertySignature) {
        final JSRecordTypeImpl.PropertySignature property = (JSRecordTypeImpl.PropertySignature)typeMember;

        // names containing dots are wrapped in brackets unless serializing
        String name = property.name;
        boolean hasDot = name.contains(".");
        // For "a.b" the text is "[a.b]" in any format other than SERIALIZED, which keeps the bare
        // name.
        builder.append(format != TypeTextFormat.SERIALIZED && hasDot ? "[" + name + "]" : name);

        if (property.optional) builder.append('?');

        if (property.type != null) {
          builder.append(": ");
          // Parentheses go around the property type only when JSTypeUtils says it needs wrapping.
          final boolean appendBrackets = JSTypeUtils.isNeedWrapTypeForSerialization(property.type);
          if (appendBrackets) builder.append("(");

          builder.append(property.type.getTypeText(format));

          if (appendBrackets) builder.append(")");
        }
      } else if (typeMember instanceof JSRecordTypeImpl.CallSignature) {
        final JSRecordTypeImpl.CallSignature call = (JSRecordTypeImpl.CallSignature)typeMember;
        // "new" is written directly before the function text, with no space between.
        if (call.hasNew) builder.append("new");

        builder.append(call.functionType.getTypeText(format, false));
      }

      prefix = ", ";
    }
    builder.append("}");
    return builder.toString();
  }

  @Override
  public JSClass resolveClass() {
    // A structural record has no class to resolve to.
    return null;
  }

  @Override
  public boolean isDirectlyAssignableType(@Nullable JSType type, @Nullable ProcessingContext context) {
    // Function types, and TypeScript named or generic types, are first substituted; a different
    // result is checked recursively, otherwise the type is turned into its record form so the
    // structural comparison below can handle it.
    if (type instanceof JSFunctionTypeImpl ||
        type instanceof JSTypeBaseImpl &&
        ((JSTypeBaseImpl)type).isTypeScript() &&
        (type instanceof JSNamedType || type instanceof JSGenericTypeImpl)) {
      final JSType substitute = type.substitute();
      if (type != substitute) return isDirectlyAssignableType(substitute, context);
      type = type.asRecordType();
    }

    if (type instanceof JSRecordType) {
      return isDirectlyAssignableRecordType((JSRecordType)type, context);
    } else if (type instanceof JSObjectType) {
      // Any Object type is accepted against a record.
      return true; // Object = {} as JS and Object = {} as TS both ok
    }
    // Everything that is neither a record nor Object falls back to the shared assignability rules.
    return JSTypeCastUtil.isDirectlyAssignableTypeCommon(this, type, context).isAssignable();
  }

  /**
   * Here this record is the target and recordType the value being assigned; a name may occur more
   * than once in the value, so each name maps to a list of types. Index signatures on either side
   * play no part.
   */
  private boolean isDirectlyAssignableRecordType(@NotNull JSRecordType recordType, @Nullable ProcessingContext context) {
    Map<String, List<JSType>> recTypeProperties = new THashMap<>(recordType.getTypeMembers().size());
    List<CallSignature> callSignatures = null;

    for (TypeMember typeMember: recordType.getTypeMembers()) {
      if (typeMember instanceof CallSignature) {
        if (callSignatures == null) callSignatures = ContainerUtil.newArrayList();
        callSignatures.add((CallSignature)typeMember);
        continue;
      }

      if (!(typeMember instanceof PropertySignature)) continue;

      addPropertyToMap(recTypeProperties, (PropertySignature)typeMember);
    }

    JSTypeSource source = recordType.getSource();
    JSType undefinedType = null;
    Collection<TypeMember> functionMembers = null;

    for (TypeMember typeMember: getTypeMembers()) {
      if (typeMember instanceof PropertySignature) {
        String propName = ((PropertySignature)typeMember).name;

        List<JSType> recordPropertyTypes = recTypeProperties.get(propName);
        // A required property the value lacks fails unless one of the two exemptions below
        // applies; a missing optional property passes.
        if (recordPropertyTypes == null && !((PropertySignature)typeMember).optional) {

          // For a JS-sourced value, a missing property is tolerated when its declared type is
          // absent or accepts undefined; the undefined type is built once and reused.
          if (source.getLanguage() == JSTypeSource.SourceLanguage.JS) {
            if (undefinedType == null) {
              undefinedType = new JSUndefinedType(source);
            }
            JSType propertyType = ((PropertySignature)typeMember).type;
            if (propertyType == null || undefinedType.isDirectlyAssignableType(propertyType, context)) continue;
          }

          if (callSignatures != null) {
            // Only when the value is callable, properties found among the function-type members of
            // this type's source element may be missing; that lookup runs at most once per call.
            if (functionMembers == null) functionMembers = QualifiedItemProcessor.getFunctionTypeMembers(getSource().getSourceElement());
            if (functionMembers.contains(typeMember)) continue;
          }
          return false;
        }
        else if (recordPropertyTypes != null) {
          // One compatible type among the value's types for that name is enough.
          boolean hasAssignable = false;

          for(JSType recordPropertyType: recordPropertyTypes) {
            JSType propertyType = ((PropertySignature)typeMember).type;

            // skipTypeChecking is checked first, so a null property type never reaches the
            // assignability call.
            if (skipTypeChecking(propertyType) ||
                skipTypeChecking(recordPropertyType) ||
                propertyType.isDirectlyAssignableType(recordPropertyType, context)) {
              hasAssignable = true;
              break;
            }
          }

          if (!hasAssignable) return false;
        }
      }
      else if (typeMember instanceof CallSignature) {
        // Each call signature here needs one in the value with the same new flag, assignable
        // parameters, and a return type that is absent, void or accepts the value's return type.
        boolean matchedCallSignatureFound = false;

        if (callSignatures != null) {
          for(TypeMember callSignature: callSignatures) {
            if (((CallSignature)typeMember).hasNew() == ((CallSignature)callSignature).hasNew()) {
              final JSFunctionTypeImpl functionType = ((CallSignature)typeMember).getFunctionType();
              final JSType returnType = functionType.getReturnType();

              final JSFunctionTypeImpl otherFunctionType = ((CallSignature)callSignature).getFunctionType();
              final JSType otherReturnType = otherFunctionType.getReturnType();

              if (JSTypeUtils.areArgumentsAssignable(functionType.getParameters(), otherFunctionType.getParameters(), context, true, !isTypeScript(), isTypeScript()) &&
                  (returnType == null || returnType instanceof JSVoidType || returnType.isDirectlyAssignableType(otherReturnType, context))) {
                matchedCallSignatureFound = true;
                break;
              }
            }
          }
        }

        // A value with no call signatures at all fails every call signature here.
        if (!matchedCallSignatureFound) return false;
      }
    }
    return true;
  }

  /**
   * Starts each name with an immutable singleton list; the second occurrence swaps in an ArrayList
   * copy so later types can be appended. Example: x: number then x: string gives [number], then
   * [number, string].
   */
  private static void addPropertyToMap(Map<String, List<JSType>> recTypeProperties, PropertySignature typeMember) {
    String name = (typeMember).name;
    List<JSType> types = recTypeProperties.get(name);

    if (types != null) {
      // Only the singleton list can have size 1 here, since an ArrayList is created holding two
      // types.
      if (types.size() == 1) {
        ArrayList<JSType> arrayList = new ArrayList<>();
        arrayList.add(types.get(0));
        recTypeProperties.put(name, arrayList);
        types = arrayList;
      }
      types.add((typeMember).type);
    }
    else {
      recTypeProperties.put(name, Collections.singletonList((typeMember).type));
    }

  }

  @Override
  public boolean isEquivalentTo(JSType type, ProcessingContext processingContext) {
    // Two records count as equivalent exactly when their resolved type texts are equal; the
    // processing context is not used.
    if ((type instanceof JSRecordTypeImpl)
        && getResolvedTypeText().equals(type.getResolvedTypeText())) {
      return true;
    }
    return false;
  }

  @Override
  @NotNull
  public List<TypeMember> getTypeMembers() {
    return myTypeMembers;
  }

  /**
   * Linear scan over all members; any property signature with that name counts.
   */
  public boolean hasProperty(String name) {
    for (TypeMember typeMember : myTypeMembers) {
      if ((typeMember instanceof PropertySignature) && name.equals(((PropertySignature)typeMember).name)) {
        return true;
      }
    }
    return false;
  }

  @Nullable
  public PropertySignature findPropertySignature(@NotNull String name) {
    for (TypeMember typeMember : myTypeMembers) {
      if ((typeMember instanceof PropertySignature) && name.equals(((PropertySignature)typeMember).name)) {
        return (PropertySignature)typeMember;
      }
    }
    return null;
  }

  @Override
  public void accept(JSRecursiveTypeVisitor typeVisitor) {
    typeVisitor.visitJSRecordType(this);
  }

  private static boolean skipTypeChecking(JSType type) {
    // A null type, or a TypeScript type that was not explicitly declared, is exempt from property
    // type checks.
    return type == null ||
           type.getSource().getLanguage() == JSTypeSource.SourceLanguage.TS && !type.getSource().isExplicitlyDeclared();
  }

  @Override
  public void acceptChildren(JSRecursiveTypeVisitor typeVisitor) {
    // Visits each nested type; index signatures are read through their raw fields so an absent
    // type is skipped rather than visited as any.
    for(TypeMember typeMember: myTypeMembers) {
      if (typeMember instanceof PropertySignature) {
        JSType type = ((PropertySignature)typeMember).type;
        if (type != null) type.accept(typeVisitor);
      }
      else if (typeMember instanceof CallSignature) {
        JSFunctionTypeImpl type = ((CallSignature)typeMember).getFunctionType();
        type.accept(typeVisitor);
      }
      else if (typeMember instanceof IndexSignature) {
        JSType parameterType = ((IndexSignature)typeMember).parameterType;
        if (parameterType != null) parameterType.accept(typeVisitor);
        JSType type = ((IndexSignature)typeMember).type;
        if (type != null) type.accept(typeVisitor);
      }

    }
  }

  @Override
  protected JSType copyTypeHierarchy(@NotNull Function<JSType, JSType> childTransform, @Nullable final JSTypeSource newSource) {
    // Rebuilds every member around transformed types; the new index and property signatures carry
    // no source element. Index types pass through the getters, so a null becomes an explicit any
    // in the copy.
    ArrayList<TypeMember> typeMembers = new ArrayList<>();
    for (TypeMember member : getTypeMembers()) {
      if (member instanceof CallSignature) {
        CallSignature callSignature = (CallSignature) member;
        JSType newFunctionType = JSTypeUtils.transformTypeHierarchySafe(callSignature.getFunctionType(), childTransform, newSource);
        CallSignature newCallSignature = new CallSignature(callSignature.hasNew(), (JSFunctionTypeImpl)newFunctionType);
        typeMembers.add(newCallSignature);
      }
      else if (member instanceof IndexSignature) {
        IndexSignature indexSignature = (IndexSignature)member;
        typeMembers.add(new IndexSignature(
          JSTypeUtils.transformTypeHierarchySafe(indexSignature.getParameterType(), childTransform, newSource),
          JSTypeUtils.transformTypeHierarchySafe(indexSignature.getType(), childTransform, newSource),
          null));
      }
      else if (member instanceof PropertySignature) {
        PropertySignature propertySignature = (PropertySignature)member;
        PropertySignature newPropertySignature = new PropertySignature(propertySignature.name,
                                                                       JSTypeUtils.transformTypeHierarchySafe(propertySignature.getType(),
                                                                                                              childTransform, newSource),
                                                                       propertySignature.optional);
        typeMembers.add(newPropertySignature);
      }
    }
    // The new list goes through the constructor again, so same-named properties are merged once
    // more.
    return new JSRecordTypeImpl(getSourceForCopy(newSource), typeMembers);
  }

  @Override
  @NotNull
  public JSType copyWithNewSource(@NotNull JSTypeSource source) {
    // The copy shares this record's members, and the constructor scans that list again.
    return new JSRecordTypeImpl(source, getTypeMembers());
  }

  @NotNull
  @Override
  public JSRecordType asRecordType() {
    // Already in record form, so no conversion is needed.
    return this;
  }
}
