/*
 * Models a structural object type as an unmodifiable, ordered list of members: property, call and
 * index signatures. The constructor folds repeated property names whose types are all functions
 * into one property typed as a nested record of call signatures. getTypeText renders the members
 * between braces. Assignability first turns the other type into a record where it can, then checks
 * that the other record satisfies every property and call signature of this one. copyTypeHierarchy
 * rebuilds each member through a type transform and sends the result back through the constructor,
 * so merging is applied again.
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
   * Members in declaration order after overload merging. Lookups such as hasProperty and
   * findPropertySignature return the first match in this order.
   */
  @NotNull
  private final List<JSRecordType.TypeMember> myTypeMembers;

  /**
   * A call signature; when hasNew is true it is a construct signature and is rendered with a
   * leading "new".
   */
  public static class CallSignatureImpl implements JSRecordType.CallSignature {
    final boolean hasNew;
    @NotNull final JSFunctionTypeImpl functionType;

    public CallSignatureImpl(final boolean hasNew, @NotNull final JSFunctionTypeImpl functionType) {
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
     * Equal only to another call signature with the same hasNew flag and an equivalent function
     * type. No processing context is passed.
     */
    @Override
    public boolean isEquivalentTo(JSRecordType.TypeMember typeMember) {
      if (!(typeMember instanceof JSRecordType.CallSignature)) {
        return false;
      }
      return ((JSRecordType.CallSignature) typeMember).hasNew() == hasNew()
             && ((JSRecordType.CallSignature) typeMember).getFunctionType().isEquivalentTo(getFunctionType(), null);
    }

    @Override
    @Nullable
    public PsiElement getSource() {
      // A call signature keeps no element of its own; its source is whatever element its function
      // type's source points at.
      return functionType.getSource().getSourceElement();
    }

  }

  /**
   * Either type may be null here, but the getters replace null with the any type. So an index
   * signature built with nulls is equivalent to one built with explicit any types.
   */
  public static class IndexSignatureImpl implements IndexSignature {
    final JSType parameterType;
    final JSType type;
    private final PsiElement mySource;

    public IndexSignatureImpl(final JSType parameterType, final JSType type, final PsiElement source) {
      mySource = source;
      this.parameterType = parameterType;
      this.type = type;
    }

    @Override
    @NotNull
    public JSType getParameterType() {
      final JSType type = parameterType != null ? parameterType : JSAnyType.get(null, false);
      return type;
    }

    @Override
    @NotNull
    public JSType getType() {
      final JSType type = this.type != null ? this.type : JSAnyType.get(null, false);
      return type;
    }

    public boolean isEquivalentTo(TypeMember typeMember) {
      if (!(typeMember instanceof IndexSignature)) {
        return false;
      }
      // Compared through the getters, so the defaulting to any applies on both sides before the
      // equivalence check.
      return getParameterType().isEquivalentTo(((IndexSignature)typeMember).getParameterType(), null) &&
             getType().isEquivalentTo(((IndexSignature)typeMember).getType(), null);
    }

    @Nullable
    public PsiElement getSource() {
      return mySource;
    }
  }

  /**
   * A named property with an optional type and an optional source element. The source is set only
   * through the four-argument constructor and takes no part in equivalence.
   */
  public static class PropertySignatureImpl implements JSRecordType.PropertySignature {
    @NotNull public final String name;
    @Nullable
    public final JSType type;
    private final boolean optional;
    @Nullable
    private PsiElement mySource;

    public PropertySignatureImpl(final @NotNull String name, final @Nullable JSType type, final boolean optional, final @Nullable PsiElement source) {
      this(name, type, optional);
      mySource = source;
    }

    public PropertySignatureImpl(final @NotNull String name, final @Nullable JSType type, final boolean optional) {
      this.name = name;
      this.type = type;
      this.optional = optional;
    }

    @NotNull
    @Override
    public String getName() {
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
     * Matches on name, type and optionality. Two null types count as equal, and a null type never
     * equals a non-null one.
     */
    @Override
    public boolean isEquivalentTo(JSRecordType.TypeMember typeMember) {
      if (this == typeMember) {
        return true;
      }
      if (!(typeMember instanceof JSRecordType.PropertySignature)) {
        return false;
      }

      return name.equals(((JSRecordType.PropertySignature)typeMember).getName()) &&
             (type != null ? type.isEquivalentTo(((JSRecordType.PropertySignature)typeMember).getType(), null)
                           : ((JSRecordType.PropertySignature)typeMember).getType() == null) &&
             optional == ((JSRecordType.PropertySignature)typeMember).isOptional();
    }

    @Override
    @Nullable
    public PsiElement getSource() {
      return mySource;
    }
  }

  /**
   * Merging example: members f: () => void, g: number, f: (x) => void become f: {():void,
   * (x):void}, g: number. The merged property takes the position of the first f.
   */
  public JSRecordTypeImpl(@NotNull JSTypeSource source, final @NotNull List<JSRecordType.TypeMember> typeMembers) {
    super(source);
    // First pass: group property signatures by name, keeping their encounter order, and note
    // whether any name occurs twice.
    Map<String,List<JSRecordType.PropertySignature>> overloads = new THashMap<String, List<JSRecordType.PropertySignature>>();
    boolean hasOverloads = false;

    for (TypeMember member : typeMembers) {
      if (member instanceof JSRecordType.PropertySignature) {
        final String name = ((JSRecordType.PropertySignature)member).getName();
        List<JSRecordType.PropertySignature> addedWithSameName = overloads.get(name);
        if (addedWithSameName == null) {
          overloads.put(name, new SmartList((JSRecordType.PropertySignature)member));
          continue;
        }

        hasOverloads = true;
        addedWithSameName.add((JSRecordType.PropertySignature)member);
      }
    }

    // Without duplicate names the caller's list is wrapped unchanged.
    if (hasOverloads) {
      final List<JSRecordType.TypeMember> newTypeMembers = new ArrayList<JSRecordType.TypeMember>(typeMembers.size());
      main:
      for (TypeMember member : typeMembers) {
        if (!(member instanceof JSRecordType.PropertySignature)) {
          newTypeMembers.add(member);
          continue;
        }

        final String name = ((JSRecordType.PropertySignature)member).getName();
        final List<JSRecordType.PropertySignature> signaturesToMerge = overloads.get(name);

        // A null entry means this name was already merged and removed at its first occurrence, so
        // later duplicates are dropped.
        if (signaturesToMerge == null) {
          continue;
        }

        // A single entry is the current member itself.
        if (signaturesToMerge.size() == 1) {
          newTypeMembers.add(signaturesToMerge.get(0));
          continue;
        }

        final List<JSRecordType.TypeMember> toMerge = new ArrayList<JSRecordType.TypeMember>(signaturesToMerge.size());
        // The merged property is optional only if every overload is optional; one required
        // overload makes it required.
        boolean isAllMergedSignatureOptional = true;
        for (PropertySignature signature : signaturesToMerge) {
          if (!signature.isOptional()) {
            isAllMergedSignatureOptional = false;
          }
          JSType type = signature.getType();
          // A non-function overload stops merging for this name. The current member is added as it is.
          if (!(type instanceof JSFunctionTypeImpl)) {
            newTypeMembers.add(member);
            // The name is not removed in this case. Each later duplicate of the name hits the same
            // path, so every same-named member is kept as written.
            continue main;
          }
          toMerge.add(new CallSignatureImpl(false, (JSFunctionTypeImpl)type));
        }
        // The nested record holds only call signatures, so constructing it finds no duplicate
        // properties to merge.
        newTypeMembers.add(new PropertySignatureImpl(name, new JSRecordTypeImpl(source, toMerge), isAllMergedSignatureOptional));
        // Removing the name makes later members with this name take the skip path above.
        overloads.remove(name);
      }

      myTypeMembers = Collections.unmodifiableList(newTypeMembers);
    }
    else {
      myTypeMembers = Collections.unmodifiableList(typeMembers);
    }
  }

  @Override
  @NotNull
  public String getTypeText(TypeTextFormat format) {
    final StringBuilder builder = new StringBuilder();
    builder.append("{");
    String prefix = "";
    // Members are separated by "; " only for code text of TypeScript types; every other case uses
    // ", ". The prefix is empty before the first member.
    boolean useTypeScriptRecordTypeFormat = format == TypeTextFormat.CODE && isTypeScript();

    for (TypeMember typeMember : myTypeMembers) {
      builder.append(prefix);

      if (typeMember instanceof JSRecordType.PropertySignature) {
        final JSRecordType.PropertySignature property = (JSRecordType.PropertySignature)typeMember;
        String name = property.getName();
        final boolean hasDot = name.contains(".");
        // Names containing a dot are bracketed except in serialized text, so a property "a.b"
        // appears as [a.b] in code text.
        builder.append(format != TypeTextFormat.SERIALIZED && hasDot ? "[" + name + "]" : name);
        if (property.isOptional()) {
          builder.append('?');
        }
        final JSType propertyType = property.getType();
        if (propertyType != null) {
          builder.append(": ");
          // Some property types are parenthesized, as decided by JSTypeUtils, so that the rendered
          // member text stays unambiguous.
          final boolean appendBrackets = JSTypeUtils.isNeedWrapTypeForSerialization(propertyType);
          if (appendBrackets) builder.append("(");
          builder.append(propertyType.getTypeText(format));
          if (appendBrackets) builder.append(")");
        }
      }
      else if (typeMember instanceof JSRecordType.CallSignature) {
        final JSRecordType.CallSignature call = (JSRecordType.CallSignature)typeMember;
        if (call.hasNew()) {
          builder.append("new");
        }

        builder.append(((JSFunctionTypeImpl)call.getFunctionType()).getTypeText(format, false));
      }
      prefix = useTypeScriptRecordTypeFormat ? "; " : ", ";
    }

    builder.append("}");
    return builder.toString();
  }

  @Override
  public JSClass resolveClass() {
    return null;
  }

  /**
   * Here this record is the expected type and definitionType is the type being assigned to it.
   * Other types are normalized to a record where possible before the structural check.
   */
  @Override
  public boolean isDirectlyAssignableType(@Nullable JSType definitionType, @Nullable ProcessingContext processingContext) {
    if (definitionType instanceof JSFunctionTypeImpl ||
        definitionType instanceof JSTypeBaseImpl && ((JSTypeBaseImpl)definitionType).isTypeScript() &&
        (definitionType instanceof JSNamedType || definitionType instanceof JSGenericTypeImpl)) {
      JSType substitute = definitionType.substitute();
      // If substitution yields a different type, the whole check restarts on that type. Otherwise
      // the type is viewed as a record.
      if (definitionType != substitute) return isDirectlyAssignableType(substitute, processingContext);
      definitionType = definitionType.asRecordType();
    }

    // TypeScript arrays are compared structurally, through their generic form viewed as a record.
    if (definitionType instanceof JSArrayType && definitionType.getSource().isTypeScript()) {
      definitionType = ((JSArrayType)definitionType).asGenericType().asRecordType();
    }

    if (definitionType instanceof JSRecordType) return isDirectlyAssignableRecordType((JSRecordType)definitionType, processingContext);
    // A plain object type is accepted without any member check.
    if (definitionType instanceof JSObjectType) return true;

    return JSTypeCastUtil.isDirectlyAssignableTypeCommon(this, definitionType, processingContext).isAssignable();
  }

  /**
   * Every property and call signature of this type must be satisfied by recordType, which may have
   * extra members. Index signatures of this type are not checked.
   */
  private boolean isDirectlyAssignableRecordType(@NotNull JSRecordType recordType, @Nullable ProcessingContext processingContext) {
    // Other record's properties by name. Repeated names keep every type, so any one of them can
    // satisfy the matching property here.
    final Map<String, List<JSType>> recTypeProperties = new THashMap<String, List<JSType>>(recordType.getTypeMembers().size());

    List<CallSignature> callSignatures = null;
    for (TypeMember typeMember : recordType.getTypeMembers()) {
      if (typeMember instanceof CallSignature) {
        if (callSignatures == null) callSignatures = ContainerUtil.newArrayList();
        callSignatures.add((CallSignature)typeMember);
      }
      else if (typeMember instanceof PropertySignature) {
        addPropertyToMap(recTypeProperties, (PropertySignature)typeMember);
      }
    }

    final JSTypeSource source = recordType.getSource();
    // Created lazily, once, and only when a required property is missing from a JS-language
    // record.
    JSType undefinedType = null;

    Collection<JSRecordType.TypeMember> functionMembers = null;
    for (TypeMember typeMember : getTypeMembers()) {
      if (typeMember instanceof PropertySignature) {
        String propName = ((PropertySignature)typeMember).getName();
        final List<JSType> recordPropertyTypes = recTypeProperties.get(propName);
        // A required property missing from the other record fails unless one of the exemptions
        // below applies. Optional missing properties are always accepted.
        if (recordPropertyTypes == null && !((PropertySignature)typeMember).isOptional()) {
          // The language is that of the other record's source. In JS a missing property reads as
          // undefined, so it passes when the expected property type is absent or accepts
          // undefined.
          if (source.getLanguage() == JSTypeSource.SourceLanguage.JS) {
            if (undefinedType == null) undefinedType = new JSUndefinedType(source);
            final JSType propertyType = ((PropertySignature)typeMember).getType();
            if (propertyType == null || undefinedType.isDirectlyAssignableType(propertyType, processingContext)) continue;
          }

          // When the other record is callable, a missing property is also accepted if the function
          // members found for this type's source element contain it, either the same instance or
          // an equivalent one. That lookup runs at most once per check.
          if (callSignatures != null) {
            if (functionMembers == null) {
              functionMembers = QualifiedItemProcessor.getFunctionTypeMembers(getSource().getSourceElement());
            }
            if (functionMembers.contains(typeMember)) continue;
            boolean exists = false;
            for (TypeMember member : functionMembers) {
              if (member.isEquivalentTo(typeMember)) {
                exists = true;
                break;
              }
            }
            if (exists) {
              continue;
            }
          }
          return false;
        }

        if (recordPropertyTypes != null) {
          boolean hasAssignable = false;
          // At least one of the other record's types for this name must fit. For example, expected
          // number against [string, number] passes on the second type.
          for (JSType recordPropertyType : recordPropertyTypes) {
            final JSType propertyType = ((PropertySignature)typeMember).getType();
            // Checking is skipped when either side has no type, or when the type comes from
            // TypeScript without being explicitly declared.
            if (skipTypeChecking(propertyType) ||
                skipTypeChecking(recordPropertyType) ||
                propertyType.isDirectlyAssignableType(recordPropertyType, processingContext)
               ) {
              hasAssignable = true;
              break;
            }
          }

          if (!hasAssignable) {
            return false;
          }
        }
      }
      else if (typeMember instanceof CallSignature) {
        // Each call signature of this type needs a counterpart in the other record with the same
        // new-ness, assignable parameters, and a return type that fits.
        boolean matchedCallSignatureFound = false;

        if (callSignatures != null) {
          for (TypeMember callSignature : callSignatures) {
            if (((CallSignature)typeMember).hasNew() == ((CallSignature)callSignature).hasNew()) {
              final JSFunctionTypeImpl functionType = (JSFunctionTypeImpl)((CallSignature)typeMember).getFunctionType();
              final JSType returnType = functionType.getReturnType();

              final JSFunctionTypeImpl otherFunctionType = (JSFunctionTypeImpl)((CallSignature)callSignature).getFunctionType();
              final JSType otherReturnType = otherFunctionType.getReturnType();

              // In JS the boolean flags passed here are reversed from those passed in TypeScript.
              // A null or void expected return accepts any return type.
              if (JSTypeUtils.areArgumentsAssignable(functionType.getParameters(), otherFunctionType.getParameters(), processingContext,
                                                     true, !isTypeScript(), isTypeScript())
                  && (returnType == null
                      || returnType instanceof JSVoidType || returnType.isDirectlyAssignableType(otherReturnType, processingContext))) {
                matchedCallSignatureFound = true;
                break;
              }
            }
          }
        }

        if (!matchedCallSignatureFound) {
          return false;
        }
      }
    }

    return true;
  }

  /**
   * Keeps a list of property types per name, with null entries allowed. Example: a: number then a:
   * string gives [number, string].
   */
  private static void addPropertyToMap(Map<String, List<JSType>> recTypeProperties, PropertySignature typeMember) {
    final String name = typeMember.getName();
    List<JSType> types = recTypeProperties.get(name);
    if (types != null) {
      if (types.size() == 1) {
        // the single-element list is immutable, so replace it with a growable copy
        ArrayList<JSType> arrayList = new ArrayList<JSType>();
        arrayList.add(types.get(0));
        recTypeProperties.put(name, arrayList);
        types = arrayList;
      }
      types.add(typeMember.getType());
    }
    else {
      recTypeProperties.put(name, Collections.singletonList(typeMember.getType()));
    }
  }

  @Override
  public boolean isEquivalentTo(final JSType anotherType, final ProcessingContext context) {
    // Equivalence is textual: any record type whose resolved type text matches this one's counts
    // as equivalent, whatever its member objects are.
    if (!(anotherType instanceof JSRecordType) || !getResolvedTypeText().equals(anotherType.getResolvedTypeText())) return false;
    return true;
  }

  @Override
  @NotNull
  public List<JSRecordType.TypeMember> getTypeMembers() {
    return myTypeMembers;
  }

  @Override
  public boolean hasProperty(final String fieldName) {

    for (TypeMember member : myTypeMembers) {
      if (member instanceof JSRecordType.PropertySignature && fieldName.equals(((JSRecordType.PropertySignature)member).getName())) {
        return true;
      }
    }

    return false;

  }

  @Override
  @Nullable
  public JSRecordType.PropertySignature findPropertySignature(@NotNull final String name) {
    for (TypeMember member : myTypeMembers) {
      if (member instanceof JSRecordType.PropertySignature && name.equals(((JSRecordType.PropertySignature)member).getName())) {
        return (JSRecordType.PropertySignature)member;
      }
    }

    return null;
  }

  @Override
  public void accept(final JSRecursiveTypeVisitor visitor) {
    visitor.visitJSRecordType(this);
  }

  /**
   * True for a null type, or for a TypeScript type not explicitly declared; either disables the
   * assignability test for that property pair.
   */
  private static boolean skipTypeChecking(final JSType type) {
    return type == null ||
           type.getSource().getLanguage() == JSTypeSource.SourceLanguage.TS &&
           (!type.getSource().isExplicitlyDeclared());
  }

  /**
   * Visits the types held directly by each member. Property types may be null and are guarded.
   * Index signature getters default to the any type, so their types are always visited.
   */
  @Override
  public void acceptChildren(JSRecursiveTypeVisitor visitor) {
    for (TypeMember typeMember : myTypeMembers) {
      if (typeMember instanceof PropertySignature) {
        final JSType type = ((PropertySignature)typeMember).getType();

        if (type != null) {
          type.accept(visitor);
        }
      } else if (typeMember instanceof CallSignature) {
        final JSType type = ((CallSignature) typeMember).getFunctionType();

        type.accept(visitor);
      }
      else if (typeMember instanceof IndexSignature) {
        final JSType parameterType = ((IndexSignature)typeMember).getParameterType();

        if (parameterType != null) {
          parameterType.accept(visitor);
        }

        final JSType type = ((IndexSignature)typeMember).getType();

        if (type != null) {
          type.accept(visitor);
        }
      }
    }
  }

  /**
   * Rebuilds every member with its types passed through childTransform. The new list goes through
   * the constructor again, so same-named function properties are re-merged.
   */
  @Override
  protected JSType copyTypeHierarchy(@NotNull final Function<JSType, JSType> childTransform, @Nullable final JSTypeSource newSource) {
    List<TypeMember> typeMembers = new ArrayList<TypeMember>();

    final JSTypeSource appliedTypeSource = getSourceForCopy(newSource);
    // When the applied source has no element, rebuilt property and index signatures get no source
    // element either instead of keeping the old one.
    final boolean shouldCleanSource = appliedTypeSource.getSourceElement() == null;

    for (TypeMember member : getTypeMembers()) {
      if (member instanceof CallSignature) {
        CallSignature callSignature = (CallSignature)member;
        final JSType newFunctionType = JSTypeUtils.transformTypeHierarchySafe(callSignature.getFunctionType(), childTransform, newSource);
        // The cast expects the transform to keep function types as JSFunctionTypeImpl. The rebuilt
        // signature's source follows the transformed function type.
        final CallSignature newCallSignature = new CallSignatureImpl(callSignature.hasNew(), (JSFunctionTypeImpl)newFunctionType);
        typeMembers.add(newCallSignature);

        continue;
      }

      if (member instanceof IndexSignature) {
        IndexSignature indexSignature = (IndexSignature)member;

        typeMembers.add(new IndexSignatureImpl(
          JSTypeUtils.transformTypeHierarchySafe(indexSignature.getParameterType(), childTransform, newSource),
          JSTypeUtils.transformTypeHierarchySafe(indexSignature.getType(), childTransform, newSource),
          shouldCleanSource ? null : member.getSource()
        ));

        continue;
      }

      if (member instanceof PropertySignature) {
        PropertySignature propertySignature = (PropertySignature)member;
        PropertySignature newPropertySignature = new PropertySignatureImpl(
          propertySignature.getName(),
          JSTypeUtils.transformTypeHierarchySafe(propertySignature.getType(), childTransform, newSource),
          propertySignature.isOptional(), shouldCleanSource ? null : member.getSource()
        );
        typeMembers.add(newPropertySignature);
      }
    }

    return new JSRecordTypeImpl(getSourceForCopy(newSource), typeMembers);
  }

  @NotNull
  @Override
  public JSType copyWithNewSource(@NotNull JSTypeSource source) {
    // Reuses the current member list with only the type source replaced; the members themselves
    // keep their own sources.
    return new JSRecordTypeImpl(source, getTypeMembers());
  }

  @NotNull
  @Override public JSRecordType asRecordType() {
    return this;
  }
}
