/*
 * Models an object-literal style record type as an ordered, read-only list of members: named
 * property signatures, index signatures and call or construct signatures. On construction,
 * same-named properties whose types are all function types are folded into one composite signature
 * at the position of the first of them. The type renders itself as brace-delimited text and
 * compares to other records position by position for equivalence. It decides structural
 * assignability by requiring each of its own properties and call signatures to be matched by the
 * candidate record. Copy operations rebuild only the members that a type transform changes and
 * reuse the rest.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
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
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Record type whose members may be property, index or call signatures; nested implementations of
 * those three member kinds are defined here, along with static copy helpers that other signature
 * classes can reuse.
 */
public class JSRecordTypeImpl extends JSTypeBaseImpl implements JSRecordType, JSType.CompositeStructure {
  /**
   * Read-only view built once in the constructor; after merging, it holds at most one composite
   * entry per all-function overloaded name, while names with mixed member types keep every entry.
   */
  @NotNull private final List<JSRecordType.TypeMember> myTypeMembers;

  /**
   * Named property member; the source element is set only by the four-argument constructor and
   * stays null otherwise.
   */
  public static class PropertySignatureImpl implements PropertySignature {
    @NotNull private final String name;
    @Nullable private final JSType type;
    private final boolean optional;
    private @Nullable PsiElement mySource;

    public PropertySignatureImpl(@NotNull final String name,
                                 @Nullable final JSType type,
                                 final boolean optional,
                                 @Nullable PsiElement source) {
      this(name, type, optional);
      mySource = source;
    }
    /**
     * Leaves mySource null, so getSource returns null for signatures built this way.
     */
    public PropertySignatureImpl(@NotNull final String name, @Nullable final JSType type, final boolean optional) {
      this.name = name;
      this.type = type;
      this.optional = optional;
    }

    @NotNull
    @Override
    public String getMemberName() {
      return name;
    }

    @Nullable
    @Override
    public JSType getType() {
      return type;
    }

    @Override
    public boolean isOptional() {
      return optional;
    }

    /**
     * Equivalence is delegated to JSRecordType.arePropertySignaturesEqual, so identity of the
     * source element plays no part here.
     */
    @Override
    public boolean isEquivalentTo(final TypeMember other, boolean allowResolve) {
      return JSRecordType.arePropertySignaturesEqual(this, other, allowResolve);
    }

    @Nullable
    @Override
    public PsiElement getSource() {
      return mySource;
    }

    /**
     * Delegates to the shared static helper, which returns this same instance when the transform
     * leaves the type unchanged and no source cleaning is requested.
     */
    @NotNull
    @Override
    public PropertySignature copyTypeHierarchy(@NotNull final Function<JSType, JSType> childTransform, boolean shouldCleanSourceElement) {
      return copyPropertySignature(this, childTransform, shouldCleanSourceElement);
    }
  }

  /**
   * Index member such as a key-to-value mapping; either type may be stored as null, and both
   * getters substitute the any type in that case.
   */
  public static class IndexSignatureImpl implements IndexSignature {
    @Nullable private final JSType parameterType;
    @Nullable private final JSType type;
    private final @Nullable PsiElement mySource;

    public IndexSignatureImpl(@Nullable final JSType parameterType, @Nullable final JSType propertyType, @Nullable PsiElement source) {
      mySource = source;
      this.parameterType = parameterType;
      this.type = propertyType;
    }

    /**
     * A null parameter type is reported as the any type from JSAnyType.get, so callers never see
     * null here.
     */
    @NotNull
    @Override
    public final JSType getMemberParameterType() {
      return parameterType != null ? parameterType : JSAnyType.get(null, false);
    }

    /**
     * Same fallback as the parameter type: a null stored type reads as any.
     */
    @NotNull
    @Override
    public final JSType getMemberType() {
      return type != null ? type : JSAnyType.get(null, false);
    }

    @Override
    public boolean isEquivalentTo(final TypeMember other, boolean allowResolve) {
      return JSRecordType.areIndexSignaturesEqual(this, other, allowResolve);
    }

    @Nullable
    @Override
    public final PsiElement getSource() {
      return mySource;
    }

    @NotNull
    @Override
    public final IndexSignature copyTypeHierarchy(@NotNull final Function<JSType, JSType> childTransform, boolean shouldCleanSourceElement) {
      return copyIndexSignature(this, childTransform, shouldCleanSourceElement);
    }
  }

  /**
   * Call member, or a construct member when hasNew is true; the function type carries parameters
   * and return type.
   */
  public static class CallSignatureImpl implements CallSignature {
    private final boolean hasNew;
    @NotNull private final JSFunctionTypeImpl functionType;

    public CallSignatureImpl(boolean hasNew, @NotNull final JSFunctionTypeImpl functionType) {
      this.hasNew = hasNew;
      this.functionType = functionType;
    }

    @Override
    public boolean hasNew() {
      return hasNew;
    }

    @NotNull
    @Override
    public JSFunctionTypeImpl getFunctionType() {
      return functionType;
    }

    /**
     * Identity and type checks come first so the static comparison only ever receives another
     * CallSignature.
     */
    @Override
    public boolean isEquivalentTo(final TypeMember other, boolean allowResolve) {
      if (other == this) return true;
      if (!(other instanceof CallSignature)) return false;
      return JSRecordType.areCallSignaturesEqual(this, other, allowResolve);
    }

    /**
     * The source element comes from the wrapped function type's source rather than from a separate
     * field.
     */
    @Nullable
    @Override
    public PsiElement getSource() {
      return functionType.getSource().getSourceElement();
    }

    /**
     * The source-cleaning flag is not passed on, so a copied call signature keeps whatever source
     * its function type has.
     */
    @NotNull
    @Override
    public CallSignature copyTypeHierarchy(@NotNull final Function<JSType, JSType> childTransform, boolean shouldCleanSourceElement) {
      return copyCallSignature(this, childTransform);
    }
  }

  /**
   * Merging happens only when at least two property members share a name; otherwise the caller's
   * list is wrapped as-is in a read-only view, which reflects later changes to that list.
   */
  public JSRecordTypeImpl(@NotNull JSTypeSource source, @NotNull List<TypeMember> typeMembers) {
    super(source);
    // Properties sharing a name whose types are all functions are merged into a composite property signature
    Map<String, List<PropertySignature>> overloads = new THashMap<>();
    // Set on the first repeated name; one repeat is enough to trigger the merge pass.
    boolean hasOverloads = false;
    for (TypeMember member : typeMembers) {
      if (member instanceof PropertySignature) {
        String name = ((PropertySignature)member).getMemberName();
        List<PropertySignature> addedWithSameName = overloads.get(name);
        if (addedWithSameName == null) {
          // SmartList keeps the common single-entry case cheap; later same-named members are
          // appended in original order.
          overloads.put(name, new SmartList<>((PropertySignature)member));
        }
        else {
          hasOverloads = true;
          addedWithSameName.add((PropertySignature)member);
        }
      }
    }
    if (hasOverloads) {
      List<TypeMember> newTypeMembers = collectMergedMembers(source, typeMembers, overloads);
      myTypeMembers = Collections.unmodifiableList(newTypeMembers);
    }
    else {
      myTypeMembers = Collections.unmodifiableList(typeMembers);
    }
  }

  /**
   * Walks the original members in order so merged results stay at the first occurrence's position.
   * For a name with members f1 and f2, both function-typed, the composite is added at f1's slot
   * and the name is removed from the map, so f2 is then skipped. If f1 is a function and f2 is
   * not, each member is visited again and re-added on its own, leaving both unmerged.
   */
  @NotNull
  private static List<TypeMember> collectMergedMembers(@NotNull JSTypeSource source,
                                                       @NotNull List<TypeMember> typeMembers,
                                                       @NotNull Map<String, List<PropertySignature>> overloads) {
    List<TypeMember> newTypeMembers = new ArrayList<>(typeMembers.size());
    outer:
    for (TypeMember member : typeMembers) {
      if (!(member instanceof PropertySignature)) {
        newTypeMembers.add(member);
        continue;
      }

      String name = ((PropertySignature)member).getMemberName();
      List<PropertySignature> signaturesToMerge = overloads.get(name);
      // A null entry means the name was already merged at an earlier position, so this duplicate
      // is dropped.
      if (signaturesToMerge == null) continue;
      if (signaturesToMerge.size() == 1) {
        // A name seen once maps to a single-entry list holding this same member.
        newTypeMembers.add(signaturesToMerge.get(0));
      }
      else {
        List<PropertySignature> toMerge = new ArrayList<>(signaturesToMerge.size());
        // The composite is optional only when every merged signature is optional; one required
        // signature makes it required.
        boolean isAllMergedSignatureOptional = true;
        for (PropertySignature signature : signaturesToMerge) {
          if (!signature.isOptional()) {
            isAllMergedSignatureOptional = false;
          }
          JSType type = signature.getType();
          if (type instanceof JSFunctionTypeImpl) {
            toMerge.add(signature);
          }
          else {
            // One non-function type stops merging for the whole name; only the current member is
            // kept here, and its siblings are re-added when the loop reaches them.
            newTypeMembers.add(member);
            continue outer;
          }
        }
        newTypeMembers.add(new JSCompositeFunctionPropertySignatureImpl(name, toMerge, isAllMergedSignatureOptional, source));
        // Removing the name makes later same-named members hit the null check above and be
        // skipped.
        overloads.remove(name);
      }
    }

    return newTypeMembers;
  }

  @NotNull
  @Override
  public String getTypeText(final TypeTextFormat format) {
    StringBuilder builder = new StringBuilder("{");
    String prefix = "";
    // Decided once per call, since both the format and the language are fixed for the whole
    // record.
    boolean useTypeScriptRecordTypeFormat = format == TypeTextFormat.CODE && isTypeScript();

    for(TypeMember typeMember:myTypeMembers) {
      builder.append(prefix);

      if (typeMember instanceof PropertySignature) {
        PropertySignature property = (PropertySignature)typeMember;
        String name = property.getMemberName();
        String fixedName = JSSymbolUtil.handleSpecialPropertyNames(name, '"');
        builder.append(fixedName);

        if (property.isOptional()) {
          builder.append('?');
        }
        JSType propertyType = property.getType();
        if (propertyType != null) {
          builder.append(": ");
          boolean appendBrackets = JSTypeUtils.isNeedWrapTypeForSerialization(propertyType);
          if (appendBrackets) builder.append("(");
          builder.append(propertyType.getTypeText(format));
          if (appendBrackets) builder.append(")");
        }
      } else if (typeMember instanceof CallSignature) {
        CallSignature call = (CallSignature)typeMember;

        if (call.hasNew()) builder.append("new");
        builder.append(((JSFunctionTypeImpl)call.getFunctionType()).getTypeText(format, false));
      } else if (typeMember instanceof IndexSignature) {
        IndexSignature indexSignature = (IndexSignature)typeMember;

        if (format == TypeTextFormat.SERIALIZED) builder.append("#idx(");
        builder.append("[");
        if (format != TypeTextFormat.SERIALIZED) builder.append("p: ");
        builder.append(indexSignature.getMemberParameterType().getTypeText(format));
        builder.append("]");

        builder.append(": ");
        builder.append(indexSignature.getMemberType().getTypeText(format));

        if (format == TypeTextFormat.SERIALIZED) builder.append(")");
      }
      // The separator is set after the first member, so no separator precedes it.
      prefix = useTypeScriptRecordTypeFormat ? "; " : ", ";
    }
    builder.append("}");

    String s = builder.toString();
    return s;
  }

  /**
   * Members other than composite function signatures are reused unchanged. A composite is rebuilt
   * with the new source only when either its own source or the new source is JSTypeSource.EMPTY;
   * otherwise it keeps its source. The result goes back through the constructor, so name merging
   * runs again.
   */
  @Override
  @NotNull
  protected JSType copyWithNewSource(@NotNull JSTypeSource source) {
    List<TypeMember> members = getTypeMembers();
    List<TypeMember> newMembers = ContainerUtil.newArrayList();
    for (TypeMember member : members) {
      if (member instanceof JSCompositeFunctionPropertySignatureImpl) {
        JSCompositeFunctionPropertySignatureImpl propertySignature = (JSCompositeFunctionPropertySignatureImpl)member;
        if (propertySignature.getTypeSource() == JSTypeSource.EMPTY || source == JSTypeSource.EMPTY) {
          newMembers.add(propertySignature.copyWithNewSource(source));
          continue;
        }
      }
      newMembers.add(member);
    }
    return new JSRecordTypeImpl(source, newMembers);
  }

  /**
   * Here this is the target and elementType is the candidate value type. Function types and
   * TypeScript named or generic types are first substituted. If substitution yields a different
   * type, that result is compared inside a recursion guard keyed on this pair. When the guard
   * refuses, because the same comparison is already under way, or substitution changes nothing,
   * the type is turned into its record form and checked structurally.
   */
  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @Nullable ProcessingContext processingContext) {
    if (elementType instanceof JSFunctionTypeImpl ||
        elementType instanceof JSTypeBaseImpl && ((JSTypeBaseImpl)elementType).isTypeScript() &&
                                                 (elementType instanceof JSNamedType || elementType instanceof JSGenericTypeImpl)
    ) {

      final JSType substitute = elementType.substitute();

      if (elementType != substitute) {
        // A context is created on demand because the recursion guard stores its state there and
        // this check can re-enter itself.
        if (processingContext == null) processingContext = new ProcessingContext();

        if (JSTypeCastUtil.startRecursiveTypesComparison(this, elementType, processingContext)) {
          boolean retVal = isDirectlyAssignableType(substitute, processingContext);
          // The guard must be closed after the nested check so later comparisons of the same pair
          // are not mistaken for recursion.
          JSTypeCastUtil.endRecursiveTypesComparison(this, elementType, processingContext);
          return retVal;
        }
      }

      elementType = elementType.asRecordType();
    }

    // TypeScript arrays are compared structurally through their generic form, so array members can
    // satisfy this record's properties.
    if (elementType instanceof JSArrayType && elementType.getSource().isTypeScript()) {
      elementType = ((JSArrayType)elementType).asGenericType().asRecordType();
    }

    if (elementType instanceof JSRecordType) {
      return isDirectlyAssignableRecordType((JSRecordType)elementType, processingContext);
    } else if (elementType instanceof JSObjectType) return true;
    return super.isDirectlyAssignableTypeImpl(elementType, processingContext);
  }

  /**
   * Structural check: every required property of this record must appear in recordType with an
   * assignable type, and every call signature of this record must be matched by one of
   * recordType's call signatures. Index signatures on either side are not examined. Members of
   * recordType that this record does not declare are ignored.
   */
  private boolean isDirectlyAssignableRecordType(@NotNull JSRecordType recordType, @Nullable ProcessingContext processingContext) {
    final Map<String,List<PropertySignature>> recTypeProperties =
      new THashMap<>(recordType.getTypeMembers().size());

    // Stays null when the candidate has no call signatures; that null later rejects any call
    // signature this record requires.
    List<CallSignature> callSignatures = null;

    for(TypeMember typeMember: recordType.getTypeMembers()) {
      if (typeMember instanceof CallSignature) {
        if (callSignatures == null) callSignatures = ContainerUtil.newSmartList();
        callSignatures.add((CallSignature)typeMember);
      } else if (typeMember instanceof PropertySignature) {
        addPropertyToMap(recTypeProperties, (PropertySignature)typeMember);
      }
    }

    JSTypeSource source = recordType.getSource();
    // Both values are created lazily, at most once per call in the normal case, and shared by all
    // the missing-property checks below.
    JSType undefinedType = null;
    JSRecordType functionRecord = null;

    for(TypeMember typeMember: getTypeMembers()) {
      if (typeMember instanceof PropertySignature) {
        String propName = ((PropertySignature)typeMember).getMemberName();
        List<PropertySignature> recordPropertyTypes = recTypeProperties.get(propName);

        if (recordPropertyTypes == null && !((PropertySignature)typeMember).isOptional()) {
          // The language test uses the candidate record's source, not this record's source.
          if (source.getLanguage() == JSTypeSource.SourceLanguage.JS){
            if (undefinedType == null) undefinedType = new JSUndefinedType(source);
            // In plain JS a missing required property is tolerated when its declared type is
            // absent or accepted by the undefined type.
            if (isUndefinedProperty((PropertySignature)typeMember, undefinedType, processingContext)) continue;
          }

          // A missing property can also be satisfied when the candidate is callable and the
          // property belongs to the function members that TypeScriptUtil reports for this record's
          // source element.
          if (callSignatures != null) {
            if (functionRecord == null) {
              functionRecord = TypeScriptUtil.getFunctionTypeMembers(getSource().getSourceElement());
            }

            if (functionRecord != null && checkFunctionInterfaceProperties(processingContext, functionRecord, typeMember)) continue;
          }
          return false;
        } else if (recordPropertyTypes == null) {
          continue;
        }

        if (!checkPropertySignaturesAssignable((PropertySignature)typeMember, recordPropertyTypes, processingContext)) return false;
      } else if (typeMember instanceof CallSignature){
        if (callSignatures == null) {
          return false;
        }
        if (!checkCallSignaturesAssignable((CallSignature)typeMember, callSignatures, processingContext)) return false;
      }
    }
    return true;
  }

  /**
   * Overloaded candidate properties share one name; a match against any one of them is enough.
   */
  private boolean checkPropertySignaturesAssignable(@NotNull PropertySignature propertySignature,
                                                    @NotNull List<PropertySignature> recordPropertyTypes,
                                                    @Nullable ProcessingContext processingContext) {
    JSType propertyType = propertySignature.getType();

    boolean hasAssignable = false;
    for (PropertySignature recordPropertyTypeMember : recordPropertyTypes) {
      hasAssignable = checkPropertySignatureAssignable(propertySignature, propertyType, recordPropertyTypeMember, processingContext);
      if (hasAssignable) {
        break;
      }
    }
    return hasAssignable;
  }

  /**
   * Returns true when the property has no type or its type is directly assignable to the undefined
   * type, which lets a missing required JS property pass.
   */
  private static boolean isUndefinedProperty(@NotNull PropertySignature typeMember, @NotNull JSType undefinedType,
                                             @Nullable ProcessingContext processingContext) {
    final JSType propertyType = typeMember.getType();
    if (propertyType != null && !undefinedType.isDirectlyAssignableType(propertyType, processingContext)) {
      return false;
    }
    return true;
  }

  /**
   * Equivalence without resolving is tried first as a cheap exit. A missing type on either side,
   * or in TypeScript a type that was not explicitly declared, skips the type comparison and counts
   * as assignable.
   */
  private boolean checkPropertySignatureAssignable(@NotNull PropertySignature signature,
                                                   @Nullable JSType type,
                                                   @NotNull PropertySignature otherSignature,
                                                   @Nullable ProcessingContext processingContext) {
    if (signature.isEquivalentTo(otherSignature, false)) return true;
    JSType otherType = otherSignature.getType();
    if (!skipTypeChecking(type) &&
        !skipTypeChecking(otherType) &&
        !type.isDirectlyAssignableType(otherType, processingContext)) {

      return false;
    }
    return true;
  }

  private boolean checkCallSignaturesAssignable(@NotNull CallSignature typeMember,
                                                @NotNull List<CallSignature> callSignatures,
                                                @Nullable ProcessingContext processingContext) {
    for (CallSignature callSignature : callSignatures) {
      typeMember.isEquivalentTo(callSignature, false);
    }
    for (TypeMember callSignature : callSignatures) {
      // Only signatures of the same kind are paired: call with call, and construct with construct.
      if (typeMember.hasNew() == ((CallSignature)callSignature).hasNew()) {
        JSFunctionTypeImpl functionType = (JSFunctionTypeImpl)typeMember.getFunctionType();
        JSType returnType = functionType.getReturnType();
        JSFunctionTypeImpl otherFunctionType = (JSFunctionTypeImpl)((CallSignature)callSignature).getFunctionType();
        JSType otherReturnType = otherFunctionType.getReturnType();
        // Parameters must be compatible, and the return type must accept the candidate's, unless
        // this signature's return type is missing or void, which accepts any candidate return.
        if (checkFunctionsArguments(processingContext, functionType, otherFunctionType)
            && (returnType == null || returnType instanceof JSVoidType || returnType.isDirectlyAssignableType(otherReturnType, processingContext)
        )) {
          return true;
        }
      }
    }
    return false;
  }

  private boolean checkFunctionsArguments(@Nullable ProcessingContext processingContext,
                                          JSFunctionTypeImpl functionType,
                                          JSFunctionTypeImpl otherFunctionType) {
    // The two trailing flags depend on whether this record is TypeScript and are always opposite
    // values.
    return JSTypeUtils.areArgumentsAssignable(functionType.getParameters(), otherFunctionType.getParameters(),
                                              processingContext, true, !isTypeScript(), isTypeScript());
  }

  /**
   * Looks for the property among the function members, first by equivalent source element or
   * resolved equivalence. Failing that, it falls back to the last member with the same name and
   * compares the two as one-member records, reusing the structural check. The cast assumes
   * typeMember is a PropertySignature, which holds for the single caller.
   */
  private boolean checkFunctionInterfaceProperties(@Nullable ProcessingContext processingContext,
                                                   @NotNull JSRecordType functionRecord,
                                                   @NotNull TypeMember typeMember) {
    boolean exists = false;
    PropertySignature propertyWithName = null;
    for (TypeMember member : functionRecord.getTypeMembers()) {
      PsiElement memberSource = member.getSource();
      if (memberSource != null && memberSource.isEquivalentTo(typeMember.getSource())
        || typeMember.isEquivalentTo(member, true)) {
        exists = true; // todo check all members
        break;
      }
      if (member instanceof PropertySignature && ((PropertySignature)typeMember).getMemberName().equals(((PropertySignature)member).getMemberName())) {
        propertyWithName = (PropertySignature)member;
      }
    }
    if (!exists && propertyWithName != null) {
      //resolve function-interface typemember
      exists = new JSRecordTypeImpl(getSource(), ContainerUtil.createMaybeSingletonList(typeMember))
        .isDirectlyAssignableRecordType(new JSRecordTypeImpl(functionRecord.getSource(), ContainerUtil.createMaybeSingletonList(propertyWithName)), processingContext);

    }
    return exists;
  }

  /**
   * Groups candidate properties by name while keeping declaration order within each group.
   */
  private static void addPropertyToMap(Map<String, List<PropertySignature>> recTypeProperties, PropertySignature typeMember) {
    String name = typeMember.getMemberName();
    List<PropertySignature> types = recTypeProperties.get(name);

    if (types != null) {
      types.add(typeMember);
    } else {
      recTypeProperties.put(name, ContainerUtil.newSmartList(typeMember));
    }
  }

  /**
   * Equivalence is positional: both records need the same member count and each pair at the same
   * index must be equivalent. For example, {a, b} against {b, a} returns false. The processing
   * context is not used.
   */
  @Override
  public boolean isEquivalentToImpl(@NotNull JSType type, ProcessingContext processingContext, boolean allowResolve) {
    if (!(type instanceof JSRecordType)) return false;
    JSRecordType otherType = (JSRecordType)type;

    final List<TypeMember> otherMembers = otherType.getTypeMembers();
    final List<TypeMember> members = getTypeMembers();

    if (otherMembers.size() != members.size()) return false;

    for(int i = 0; i < members.size(); ++i) {
      final TypeMember otherMember = otherMembers.get(i);
      final TypeMember member = members.get(i);
      if (!otherMember.isEquivalentTo(member, allowResolve)) return false;
    }
    return true;
  }

  @Override
  @NotNull
  public List<TypeMember> getTypeMembers() {
    return myTypeMembers;
  }

  /**
   * Linear scan by name; returns true on the first property match, and call and index signatures
   * are never matched.
   */
  @Override
  public boolean hasProperty(final String name) {
    for(TypeMember typeMember:myTypeMembers) {
      if (typeMember instanceof PropertySignature)  {
        if (name.equals(((PropertySignature)typeMember).getMemberName())) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Returns the first property with this name in member order, or null when none exists.
   */
  @Override
  @Nullable
  public PropertySignature findPropertySignature(@NotNull String name) {
    for(TypeMember typeMember:myTypeMembers) {
      if (typeMember instanceof PropertySignature)  {
        if (name.equals(((PropertySignature)typeMember).getMemberName())) {
          return (PropertySignature)typeMember;
        }
      }
    }
    return null;
  }

  @Override
  public void accept(final JSRecursiveTypeVisitor recursiveTypeVisitor) {
    recursiveTypeVisitor.visitJSRecordType(this);
  }

  /**
   * A null type is always skipped. For TypeScript records, so is any type that was not explicitly
   * declared; this record's language decides that, not the other type's.
   */
  private boolean skipTypeChecking(JSType type) {
    return type == null || isTypeScript() && !type.getSource().isExplicitlyDeclared();
  }

  /**
   * Property signatures without a type are skipped. Index signatures always visit both types,
   * since their getters never return null.
   */
  @Override
  public void acceptChildren(final JSRecursiveTypeVisitor recursiveTypeVisitor) {
    for(TypeMember typeMember:myTypeMembers) {
      if (typeMember instanceof PropertySignature)  {
        JSType type = ((PropertySignature)typeMember).getType();
        if (type != null) {
          type.accept(recursiveTypeVisitor);
        }
      } else if (typeMember instanceof CallSignature) {
        JSType type = ((CallSignature)typeMember).getFunctionType();
        type.accept(recursiveTypeVisitor);
      } else if (typeMember instanceof IndexSignature) {
        JSType parameterType = ((IndexSignature)typeMember).getMemberParameterType();
        parameterType.accept(recursiveTypeVisitor);
        JSType type = ((IndexSignature)typeMember).getMemberType();
        type.accept(recursiveTypeVisitor);
      }
    }
  }

  @NotNull
  @Override
  protected JSType copyTypeHierarchy(@NotNull Function<JSType, JSType> childTransform) {
    List<TypeMember> oldMembers = getTypeMembers();
    List<TypeMember> newMembers = new ArrayList<>();

    JSTypeSource appliedTypeSource = getSource();
    boolean shouldCleanSource = appliedTypeSource.getSourceElement() == null;

    for(TypeMember member: oldMembers) {
      newMembers.add(member.copyTypeHierarchy(childTransform, shouldCleanSource));
    }

    if (ContainerUtil.equalsIdentity(oldMembers, newMembers)) return this;
    return new JSRecordTypeImpl(getSource(), newMembers);
  }

  @NotNull
  public static CallSignature copyCallSignature(@NotNull CallSignature callSignature, @NotNull Function<JSType, JSType> childTransform) {
    JSType oldType = callSignature.getFunctionType();
    JSFunctionTypeImpl newType = (JSFunctionTypeImpl)JSTypeUtils.transformTypeHierarchySafe(oldType, childTransform);

    if (oldType == newType) return callSignature;
    return new CallSignatureImpl(callSignature.hasNew(), newType);
  }

  /**
   * A new signature is built when source cleaning is requested or either type changed. Because the
   * getters fall back to any, a copy stores an explicit any where the original held null.
   */
  @NotNull
  public static IndexSignature copyIndexSignature(@NotNull IndexSignature indexSignature,
                                           @NotNull final Function<JSType, JSType> childTransform,
                                           boolean shouldCleanSourceElement) {
    JSType oldMemberParameterType = indexSignature.getMemberParameterType();
    JSType newMemberParameterType = JSTypeUtils.transformTypeHierarchySafe(oldMemberParameterType, childTransform);
    JSType oldType = indexSignature.getMemberType();
    JSType newType = JSTypeUtils.transformTypeHierarchySafe(oldType, childTransform);

    if (shouldCleanSourceElement || oldMemberParameterType != newMemberParameterType || oldType != newType) {
      PsiElement sourceElement = shouldCleanSourceElement ? null : indexSignature.getSource();
      return new IndexSignatureImpl(newMemberParameterType, newType, sourceElement);
    }

    return indexSignature;
  }

  /**
   * Keeps the name and optional flag; the source element is dropped when cleaning is requested.
   * Otherwise, if the type is unchanged, the original instance is returned.
   */
  @NotNull
  public static PropertySignature copyPropertySignature(@NotNull PropertySignature propertySignature,
                                                 @NotNull final Function<JSType, JSType> childTransform, boolean shouldCleanSourceElement) {
    JSType oldType = propertySignature.getType();
    JSType type = JSTypeUtils.transformTypeHierarchySafe(oldType, childTransform);

    if (shouldCleanSourceElement || oldType != type) {
      PsiElement sourceElement = shouldCleanSourceElement ? null : propertySignature.getSource();
      return new PropertySignatureImpl(propertySignature.getMemberName(), type, propertySignature.isOptional(), sourceElement);
    }

    return propertySignature;
  }

  @Override
  @NotNull
  public JSRecordType asRecordType() {
    return this;
  }
}
