/*
 * Represents a key type for one literal property name, taken from a referenced record type or from
 * a union of several records. getKeyBaseTypes splits the referenced type into its parts, and
 * getKeySourceElements and isOptional look the literal up in each part. resolveKey instead
 * searches the referenced type as a whole for a matching property and turns its declarations into
 * resolve results.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptMergedTypeImplicitElementImpl;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class JSTypeKeyTypeImpl extends JSLiteralKeyTypeBaseImpl {
    public JSTypeKeyTypeImpl(@NotNull String literal, @NotNull JSType referencedType, @NotNull JSTypeSource source) {
        super(literal, referencedType, source);
    }

    /** A key of several records at once, as in keyof A | keyof B: the records stand together as their union. */
    public JSTypeKeyTypeImpl(@NotNull String literal, @NotNull List<? extends JSRecordType> keyBases, @NotNull JSTypeSource source) {
        // One record is used as is: [A] gives A, while [A, B] gives the union A | B.
        this(literal, keyBases.size() == 1 ? keyBases.get(0) : JSCompositeTypeFactory.createUnionType(source, keyBases), source);
    }

    /** The records the key belongs to: the parts of a union or intersection, else the referenced type. */
    @NotNull
    private List<? extends JSType> getKeyBaseTypes() {
        JSType refType = getReferencedType();
        // A | B or A & B yields [A, B]; any other type yields a one-element list.
        return refType instanceof JSUnionOrIntersectionType ? ((JSUnionOrIntersectionType)refType).getTypes() : List.of(refType);
    }

    /** The elements that declare the property the key names, in every record the key belongs to. */
    @NotNull
    public List<PsiElement> getKeySourceElements() {
        List<PsiElement> result = new java.util.ArrayList<>();
        for (JSType base : getKeyBaseTypes()) {
            JSRecordType.PropertySignature signature = base.asRecordType().findPropertySignature(getLiteral());
            // Bases without the property add nothing, so the list may be empty.
            if (signature != null) result.addAll(signature.getMemberSource().getAllSourceElements());
        }
        return result;
    }

    /** Whether the property the key names is optional in every record that declares it. */
    public boolean isOptional() {
        // found records whether any base declares the property, so a property with no declaration
        // at all yields false. With x optional in A and absent from B the result is true; with x
        // optional in A but required in B it is false.
        boolean found = false;
        for (JSType base : getKeyBaseTypes()) {
            JSRecordType.PropertySignature signature = base.asRecordType().findPropertySignature(getLiteral());
            if (signature == null) continue;
            if (!signature.isOptional()) return false;
            found = true;
        }
        return found;
    }

    @Override
    @NotNull
    protected JSLiteralKeyTypeBaseImpl createInstance(@NotNull String literal,
                                                      @NotNull JSType referencedType,
                                                      @NotNull JSTypeSource source) {
        // Makes copies created by the base class stay JSTypeKeyTypeImpl.
        return new JSTypeKeyTypeImpl(literal, referencedType, source);
    }

    @NotNull
    @Override
    public String getTypeParserPrefix() {
        return "#literalkey";
    }

    @Override
    public ResolveResult[] resolveKey() {
        JSType refType = getReferencedType();
        String literal = getLiteral();
        // Only the first property signature with the literal's name is used; later members are not
        // examined.
        for (JSRecordType.TypeMember member : refType.asRecordType().getTypeMembers()) {
            if (member instanceof JSRecordType.PropertySignature && literal.equals(((JSRecordType.PropertySignature)member).getMemberName())) {
                List<PsiElement> elements = member.getMemberSource().getAllSourceElements();
                // A single declaration resolves directly. Several are each wrapped in
                // TypeScriptMergedTypeImplicitElementImpl carrying the name and the referenced
                // type, and no declarations at all yield an empty array.
                if (elements.size() == 1) {
                    return new ResolveResult[]{new JSResolveResult(elements.get(0))};
                }

                final JSRecordType.PropertySignature sig = (JSRecordType.PropertySignature)member;
                return elements.stream()
                        .map(e -> new JSResolveResult(new TypeScriptMergedTypeImplicitElementImpl(sig.getMemberName(), refType, e, false, false)))
                        .toArray(ResolveResult[]::new);
            }
        }
        // No matching property gives null rather than an empty array.
        return null;
    }
}
