/*
 * Represents a literal key into a referenced type and resolves that key to the declarations of the
 * matching property. resolveKey walks the referenced type's record members, takes the first
 * property signature whose name equals the literal, and returns that member's source elements.
 * createInstance and the parser prefix let the base class rebuild and serialize instances of this
 * subclass.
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

  @Override
  protected @NotNull JSLiteralKeyTypeBaseImpl createInstance(@NotNull String literal, @NotNull JSType referencedType, @NotNull JSTypeSource source) {
    return new JSTypeKeyTypeImpl(literal, referencedType, source);
  }

  @Override
  public @NotNull String getTypeParserPrefix() {
    return "#literalkey";
  }

  @Override
  public ResolveResult[] resolveKey() {
    JSType refType = getReferencedType();
    String literal = getLiteral();
    for (JSRecordType.TypeMember member : refType.asRecordType().getTypeMembers()) {
      if (member instanceof JSRecordType.PropertySignature && literal.equals(((JSRecordType.PropertySignature)member).getMemberName())) {
        List<PsiElement> elements = member.getMemberSource().getAllSourceElements();
        // A single source element resolves directly; with several, each is wrapped in an implicit
        // element that also carries the member name and the referenced type.
        if (elements.size() == 1) {
          return new ResolveResult[] { new JSResolveResult(elements.get(0)) };
        }
        else {
          return elements.stream()
            .map(e -> new JSResolveResult(new TypeScriptMergedTypeImplicitElementImpl(((JSRecordType.PropertySignature)member).getMemberName(), refType, e)))
            .toArray(ResolveResult[]::new);
        }
      }
    }
    // Null, not an empty array, when no property signature has the literal as its name.
    return null;
  }
}
