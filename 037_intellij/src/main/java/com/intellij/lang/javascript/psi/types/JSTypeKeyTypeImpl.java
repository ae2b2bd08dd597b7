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

    @Override
    @NotNull
    protected JSLiteralKeyTypeBaseImpl createInstance(@NotNull String literal,
                                                      @NotNull JSType referencedType,
                                                      @NotNull JSTypeSource source) {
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
        // Only property signatures are matched. The first one whose name equals the literal
        // decides the result.
        for (JSRecordType.TypeMember member : refType.asRecordType().getTypeMembers()) {
            if (member instanceof JSRecordType.PropertySignature && literal.equals(((JSRecordType.PropertySignature)member).getMemberName())) {
                List<PsiElement> elements = member.getMemberSource().getAllSourceElements();
                // A single declaration resolves straight to its element. Merged declarations give
                // one implicit merged element per source.
                if (elements.size() == 1) {
                    return new ResolveResult[]{new JSResolveResult(elements.get(0))};
                }

                final JSRecordType.PropertySignature sig = (JSRecordType.PropertySignature)member;
                return elements.stream()
                        .map(e -> new JSResolveResult(new TypeScriptMergedTypeImplicitElementImpl(sig.getMemberName(), refType, e, false, false)))
                        .toArray(ResolveResult[]::new);
            }
        }
        // When no property matches, the result is null rather than an empty array.
        return null;
    }
}
