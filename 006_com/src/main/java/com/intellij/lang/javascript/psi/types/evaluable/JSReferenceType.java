/*
 * Models an unqualified name reference as an unevaluated type that keeps only the name and uses
 * its source element as the scope. Both the hash and equivalence rest on the source element and
 * the name. getDeclarations first tries a local resolve from the source element and falls back to
 * a global reference lookup only when nothing is found locally.
 */
package com.intellij.lang.javascript.psi.types.evaluable;

import com.intellij.lang.javascript.psi.JSReferenceItem;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.resolve.JSReferenceExpressionResolver;
import com.intellij.lang.javascript.psi.types.JSTypeSerializer;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import java.text.CharacterIterator;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSReferenceType extends JSEvaluableOnlyTypeBase implements JSEvaluableOnlyType, JSTypeWithDeclarations, JSReferenceItem {
  @NotNull private final String myReferencedName;

  public JSReferenceType(@NotNull String referencedName, @NotNull JSTypeSource source) {
    super(source);
    myReferencedName = referencedName;
  }

  /**
   * Reads only the name, which serialize writes after the base class's part.
   */
  public JSReferenceType(@NotNull JSTypeSource source, @NotNull CharacterIterator inputStream) {
    super(source);
    myReferencedName = JSTypeSerializer.readString(inputStream);
  }

  @Override
  public void serialize(@NotNull StringBuilder outputStream) {
    super.serialize(outputStream);
    JSTypeSerializer.writeString(myReferencedName, outputStream);
  }

  @Override
  protected int resolvedHashCodeImpl() {
    // Hashes the source element itself rather than a source hash code, which fits the direct
    // element comparison in isEquivalentToWithSameClass.
    return Objects.hash(getSourceElement(), myReferencedName);
  }

  @Override
  protected boolean isEquivalentToWithSameClass(@NotNull JSType type, @Nullable ProcessingContext context, boolean allowResolve) {
    // No resolution is needed here, so the context and allowResolve arguments are not used.
    return Objects.equals(getSourceElement(), type.getSourceElement()) &&
           myReferencedName.equals(((JSReferenceType)type).myReferencedName);
  }

  @NotNull
  @Override
  public String getReferenceName() {
    return myReferencedName;
  }

  @NotNull
  @Override
  protected JSType copyWithNewSource(@NotNull JSTypeSource source) {
    return new JSReferenceType(myReferencedName, source);
  }

  @NotNull
  @Override
  public Collection<PsiElement> getDeclarations() {
    final PsiElement sourceElement = getSourceElement();
    // With no source element there is no scope, so an empty set is returned.
    if (sourceElement == null) return Collections.emptySet();

    PsiElement result = JSStubBasedPsiTreeUtil.resolveLocally(getReferenceName(), sourceElement);

    // A local result wins outright: it is returned alone and the global lookup is skipped, so a
    // local name hides any global one of the same name.
    if (result != null) {
      return Collections.singleton(result);
    }
    else {
      // Reached only when the local resolve finds nothing; each global resolve result is mapped to
      // its element, keeping result order.
      return ContainerUtil.map(JSReferenceExpressionResolver.resolveGlobalReference(myReferencedName, sourceElement, false, false),
                               ResolveResult::getElement);
    }
  }
}
