/*
 * Models a structural object type as an ordered list of members: named properties that may be
 * optional or untyped, call or construct signatures, and index signatures. getTypeText renders the
 * members inside braces. isDirectlyAssignableType checks another type against this one member by
 * member, and equivalence compares the rendered text. The lookup helpers scan the list in order,
 * and the visitor only descends into property types.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.types.primitives.JSObjectType;
import com.intellij.lang.javascript.psi.types.primitives.JSUndefinedType;
import com.intellij.util.ProcessingContext;

import gnu.trove.THashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * @noinspection ALL
 */
public class JSRecordTypeImpl extends JSTypeBaseImpl implements JSType {
  /**
   * Each implementation returns false when the other member is of a different kind, so members of
   * different kinds are never equivalent.
   */
  public interface TypeMember {
    boolean isEquivalentTo(TypeMember member);
  }
  /**
   * A null key or value type is read as ANY through the getters, so comparisons and rendering
   * never see null.
   */
  public static class IndexSignature implements TypeMember {
    final JSType parameterType;
    final JSType type;

    public IndexSignature(JSType _parameterType, JSType _type) {
      parameterType = _parameterType;
      type = _type;
    }

    public JSType getParameterType() {
      return parameterType != null ? parameterType : ANY;
    }

    @NotNull
    public JSType getType() {
      return type != null ? type : ANY;
    }

    /**
     * Both the key types and the value types must be equivalent; no processing context is passed.
     */
    public boolean isEquivalentTo(TypeMember member) {
      if (!(member instanceof IndexSignature)) return false;
      return getParameterType().isEquivalentTo(((IndexSignature)member).getParameterType(), null) &&
             getType().isEquivalentTo(((IndexSignature)member).getType(), null);
    }
  }

  /**
   * A null type means an untyped property. getType maps it to ANY, but rendering and assignability
   * read the raw field and treat null specially.
   */
  public static class PropertySignature implements TypeMember {
    @NotNull
    public final String name;
    @Nullable
    public final JSType type;
    public final boolean optional;

    public PropertySignature(@NotNull String name, @Nullable JSType type, boolean optional) {
      this.name = name;
      this.type = type;
      this.optional = optional;
    }

    @NotNull
    public JSType getType() {
      return type != null ? type : ANY;
    }

    /**
     * Name, type and optional flag must all match; because getType is used, an untyped property
     * compares as ANY.
     */
    public boolean isEquivalentTo(TypeMember member) {
      if (!(member instanceof PropertySignature)) return false;
      return name.equals(((PropertySignature)member).name) &&
             getType().isEquivalentTo(((PropertySignature)member).getType(), null) &&
             optional == ((PropertySignature)member).optional;
    }
  }

  /**
   * hasNew marks a construct signature ("new" in the rendered text); the function type carries the
   * parameters and result.
   */
  public static class CallSignature implements TypeMember {
    final boolean hasNew;
    @NotNull
    final JSFunctionTypeImpl functionType;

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

    /**
     * The other member's function type is the receiver of the equivalence call, and the construct
     * flags must match.
     */
    public boolean isEquivalentTo(TypeMember member) {
      if (!(member instanceof CallSignature)) return false;
      return ((CallSignature)member).hasNew() == hasNew() &&
             ((CallSignature)member).getFunctionType().isEquivalentTo(getFunctionType(), null);
    }
  }

  /**
   * Keeps declaration order and allows one name to appear more than once, which the assignability
   * check handles.
   */
  private List<TypeMember> myTypeMembers;

  public JSRecordTypeImpl(JSTypeSource source, @NotNull List<TypeMember> typeMembers) {
    super(source);
    // Collections.unmodifiableList is a read-only view, so callers cannot modify the members
    // through this type, but changes to the passed list still show through.
    myTypeMembers = Collections.unmodifiableList(typeMembers);
  }

  @NotNull
  public String getTypeText( final TypeTextFormat format) {
    // For an optional property a of type T, an untyped property b and an index signature, the text
    // is "{a?: T, b, [K]: V}".
    final StringBuilder builder = new StringBuilder("{");
    String separator = "";

    for(TypeMember typeMember:myTypeMembers) {
      builder.append(separator);
      // The separator starts empty, so only the second and later members are preceded by ", ".
      separator = ", ";

      if (typeMember instanceof PropertySignature) {
        final PropertySignature propertySignature = (PropertySignature)typeMember;
        builder.append(propertySignature.name);
        if (propertySignature.optional) builder.append('?');

        if (propertySignature.type != null) {
          builder.append(": ");
          // Function and composite property types are wrapped in parentheses, for example "f:
          // (T)".
          boolean braces = (propertySignature.type instanceof JSFunctionTypeImpl) || (propertySignature.type instanceof JSCompositeTypeImpl);

          if (braces) builder.append("(");
          builder.append(propertySignature.type.getTypeText(format));
          if (braces) builder.append(")");
        }
      } else if (typeMember instanceof CallSignature) {
        final CallSignature callSignature = (CallSignature)typeMember;

        // "new" is written directly before the function text with no space.
        if (callSignature.hasNew) {
          builder.append("new");
        }
        builder.append(callSignature.functionType.getTypeText(format, false));
      } else if (typeMember instanceof IndexSignature) {
        final IndexSignature indexSignature = (IndexSignature)typeMember;
        // Renders as "[K]: V", with K and V taken from the getters, so a missing type prints as
        // ANY.
        builder.append("[").append(indexSignature.getParameterType().getTypeText(format)).append("]: ");
        builder.append(indexSignature.getType().getTypeText(format));
      }
    }
    builder.append("}");
    @NotNull
    String s = builder.toString();
    return s;
  }

  @Nullable
  public JSClass resolveClass() {
    // A structural record has no backing class.
    return null;
  }

  /**
   * The check depends on the kind of the other type: another record, a plain function type,
   * Object, a TypeScript named type, or anything else through the common rule.
   */
  public boolean isDirectlyAssignableType(JSType type, @Nullable final ProcessingContext context) {
    if (type instanceof JSRecordTypeImpl) {
      final JSRecordTypeImpl recType = (JSRecordTypeImpl) type;
      // Groups the other record's property types by name. The first type is stored as an immutable
      // singleton list, and on the second occurrence it is copied into an ArrayList. Example: x:A
      // then x:B gives [A], then [A, B]. Types may be null.
      Map<String, List<JSType>> recTypeProperties = new THashMap<String, List<JSType>>(recType.myTypeMembers.size());

      for(TypeMember member:recType.myTypeMembers) {
        if (member instanceof PropertySignature) {
          final String name = ((PropertySignature)member).name;
          List<JSType> list = recTypeProperties.get(name);
          if (list != null) {
            // Only a singleton list has size one at this point, and it must be replaced before
            // add, which it does not support; longer lists are already ArrayLists.
            if (list.size() == 1) {
              ArrayList<JSType> addMultiType = new ArrayList<JSType>();
              addMultiType.add(list.get(0));
              recTypeProperties.put(name, addMultiType);
              list = addMultiType;
            }
            list.add( ((PropertySignature)member).type );
          } else recTypeProperties.put(name, Collections.singletonList(((PropertySignature)member).type));
        }
      }

      JSUndefinedType undefinedType = null;
      final JSTypeSource typeSource = type.getSource();

      // Every property and every call signature of this record must be matched by the other
      // record.
      propertyLoop:
      for(TypeMember member:myTypeMembers) {
        if (member instanceof PropertySignature) {
          final String propName = ((PropertySignature)member).name;
          final List<JSType> propSignatures = recTypeProperties.get(propName);

          // A missing required property only passes when the other type's source language is JS
          // and the property is untyped or accepts undefined. Missing optional properties always
          // pass.
          if (propSignatures == null && !((PropertySignature)member).optional) {
            // no property - it is still assignable in case of !strict check use undefined type instead of property e.g for x:T = {}
            if (typeSource != null && typeSource.getLanguage() == JSTypeSource.SourceLanguage.JS) {
              // The undefined type is created at most once and reused for later missing
              // properties.
              if (undefinedType == null) {
                undefinedType = new JSUndefinedType(typeSource);
              }
              final JSType smemberType = ((PropertySignature)member).type;
              if (smemberType == null || undefinedType.isDirectlyAssignableType(smemberType, context)) continue propertyLoop;
            }
            return false;
          }
          // At least one of the other record's types under this name must be assignable to this
          // property's type. A null on either side counts as a match. Example: this x:number
          // against x:string, x:number matches on the second.
          if (propSignatures != null) {
            boolean notCompatible = true;

            typeLoop:
            for(JSType recTypeMemberType: propSignatures) {
              JSType smemberType = ((PropertySignature)member).type;
              if (smemberType != null && recTypeMemberType != null &&
                  !smemberType.isDirectlyAssignableType(recTypeMemberType, context)) continue typeLoop;
              notCompatible = false;
              break typeLoop;
            }

            if (notCompatible) return false;
          }
        }
        // here we can separate out each type then collect all the new, {} signatures and then try to match those
        else if (member instanceof CallSignature) {
          // A call signature needs some signature in the other record with the same construct flag
          // whose function type is assignable to this one.
          boolean anyCompatible = false;

          methodLoop:
          for(TypeMember otherMember:recType.myTypeMembers) {
            if (otherMember instanceof CallSignature) {
              if (((CallSignature)member).hasNew() == ((CallSignature)otherMember).hasNew()) {
                if (((CallSignature)member).getFunctionType().isDirectlyAssignableType(((CallSignature)otherMember).getFunctionType(), context)) {
                  anyCompatible = true;
                  break methodLoop;
                }
              }
            }
          }
          if (!anyCompatible) return false;
        }
      }

      // Index signatures on either side and extra properties of the other record take no part in
      // the record-to-record check.
      return true;
    }
    else if (type instanceof JSFunctionTypeImpl) {
      // A plain function type passes when it is assignable to any non-construct call signature.
      for(TypeMember member:myTypeMembers) {
        if (member instanceof CallSignature) {
          if (!((CallSignature)member).hasNew) {
            if (((CallSignature)member).functionType.isDirectlyAssignableType(type, context)) return true;
          }
        }
      }
      return false;
    }
    // assume that record type without any info is empty one so anything matches
    else if (type instanceof JSObjectType) {
      return true;
    }
    else if (type instanceof JSTypeImpl && ((JSTypeImpl)type).isTypeScript()) {
      // A TypeScript named type is checked structurally through a type built from its resolved
      // class. If the class does not resolve, the common rule below applies.
      final JSClass clazz = type.resolveClass();
      if (clazz != null) {
        return isDirectlyAssignableType(TypeScriptTypeParser.buildTypeFromClass(clazz), context);
      }
    }
    JSTypeCastUtil.TypeAssignableResult result = JSTypeCastUtil.isDirectlyAssignableTypeCommon(this, type, context);
    return result.isAssignable();
  }

  public boolean isEquivalentTo(JSType type, final ProcessingContext context) {
    // Compares the rendered text, so member order matters: {a, b} and {b, a} differ. The context
    // is not used.
    return type instanceof JSRecordTypeImpl && getTypeText().equals(type.getTypeText());
  }

  public List<TypeMember> getTypeMembers() {
    return myTypeMembers;
  }

  /**
   * Linear scan over the properties; call and index signatures are ignored.
   */
  public boolean hasProperty(String propName) {
    for(TypeMember member:myTypeMembers) {
      if (member instanceof PropertySignature) {
        if (propName.equals(((PropertySignature)member).name)) return true;
      }
    }
    return false;
  }

  /**
   * Returns the first property with the name, so later duplicates are never returned here.
   */
  @Nullable
  public PropertySignature findPropertySignature(final String text) {
    for(TypeMember member:myTypeMembers) {
      if (member instanceof PropertySignature) {
        if (text.equals(((PropertySignature)member).name)) return (PropertySignature)member;
      }
    }
    return null;
  }

  @Override
  public void accept(JSRecursiveTypeVisitor vistor) {
    vistor.visitJSRecordType(this);
  }

  @Override
  public void acceptChildren(JSRecursiveTypeVisitor vistor) {
    for(TypeMember member: myTypeMembers) {
      if (member instanceof PropertySignature) {
        final JSType jsType = ((PropertySignature)member).type;
        if (jsType != null) {
          jsType.accept(vistor);
        }
      }
    }
  }
}
