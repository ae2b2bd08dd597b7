/*
 * Turns a bare name, anchored at a source element, into types for a JSTypeEvaluator.
 * getDeclarations finds the elements the name points to, and evaluate hands each of them to the
 * evaluator, or falls back to a static namespace named after the reference when none yields
 * anything. The name is the only state beyond the base type, and it is written after the base
 * data, which the reading constructor mirrors. Hashing and equivalence both combine the source
 * element with the name, so they stay consistent.
 */
package com.intellij.lang.javascript.psi.types.evaluable;

import com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifier;
import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSReferenceItem;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.resolve.JSReferenceExpressionResolver;
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluator;
import com.intellij.lang.javascript.psi.resolve.ResolveResultSink;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSTypeSerializer;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;
import com.intellij.util.ObjectUtils;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import java.text.CharacterIterator;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A type referring to a name, evaluated from the local or global declarations that name resolves to
 */
public class JSReferenceType extends JSEvaluableOnlyTypeBase implements JSEvaluableOnlyType, JSReferenceItem, JSTypeWithDeclarations {
  @NotNull
  private final String myReferencedName;

  public JSReferenceType(@NotNull String referencedName, @NotNull JSTypeSource source) {
    super(source);
    myReferencedName = referencedName;
  }

  /**
   * Reads the name from the same stream position where serialize wrote it, right after the base
   * data consumed by super.
   */
  public JSReferenceType(@NotNull JSTypeSource actualSource, @NotNull CharacterIterator text) {
    super(actualSource);
    myReferencedName = JSTypeSerializer.readString(text);
  }

  @Override
  public void serialize(@NotNull StringBuilder output) {
    super.serialize(output);
    JSTypeSerializer.writeString(myReferencedName, output);
  }

  @Override
  protected int resolvedHashCodeImpl() {
    return Objects.hash(getSourceElement(), myReferencedName);
  }

  @Override
  protected boolean isEquivalentToWithSameClass(@NotNull JSType otherType, @Nullable ProcessingContext context, boolean strict) {
    return Objects.equals(getSourceElement(), otherType.getSourceElement())
           && myReferencedName.equals(((JSReferenceType)otherType).myReferencedName);
  }

  @Override
  public @NotNull String getReferenceName() {
    return myReferencedName;
  }

  @Override
  protected @NotNull JSType copyWithNewSource(@NotNull JSTypeSource source) {
    return new JSReferenceType(myReferencedName, source);
  }

  /**
   * Returns an empty set when there is no source element. A local hit short-circuits, so a local
   * declaration hides any global one with the same name. Only when nothing resolves locally is the
   * global lookup run.
   */
  @SuppressWarnings("unchecked")
  @Override
  public @NotNull Collection<PsiElement> getDeclarations() {
    PsiElement sourceElement = getSourceElement();
    if (sourceElement == null) return Collections.emptySet();

    PsiElement localResolve = JSStubBasedPsiTreeUtil.resolveLocally(getReferenceName(), sourceElement);

    if (localResolve != null) {
      return Collections.singleton(localResolve);
    }

    ResolveResult[] resolveResults = JSReferenceExpressionResolver.resolveGlobalReference(myReferencedName, sourceElement, false, false);
    return ContainerUtil.map(resolveResults, ResolveResult::getElement);
  }

  @Override
  public void evaluate(@NotNull JSTypeEvaluator evaluator) {
    PsiElement sourceElement = getSourceElement();
    if (sourceElement == null) return;
    Collection<PsiElement> results = getDeclarations();

    // Several declarations make the result ambiguous, so the source element is marked unknown.
    // Above MAX_RESULTS_COUNT_TO_KEEP the method returns without adding any type, and it also
    // skips the fallback namespace below.
    if (results.size() > 1) {
      evaluator.setUnknownElement(sourceElement);
      if (results.size() > JSReferenceExpressionResolver.MAX_RESULTS_COUNT_TO_KEEP) {
        return;
      }
    }

    // An AtomicBoolean is used because the lambda cannot assign a captured local variable.
    var foundSomeNamespaces = new AtomicBoolean(false);
    JSTypeEvaluator.getComplexityTracker().runTasks(results, false, resolveResult -> {
      boolean foundNamespace = false;
      // Named elements give a type directly. Import/export specifiers are resolved one step
      // further; a null result is treated as an empty array, and targets with null elements are
      // skipped.
      if (resolveResult instanceof JSNamedElement || resolveResult instanceof ES6ImportExportSpecifier) {
        if (resolveResult instanceof JSNamedElement) {
          evaluator.addTypeFromResolveResult(resolveResult);
        }
        else {
          //noinspection unchecked
          ResolveResult[] results1 = ObjectUtils.notNull(ResolveResultSink.resolveImportExportSpecifiers(resolveResult), ResolveResult.EMPTY_ARRAY);

          for (ResolveResult result : results1) {
            PsiElement element = result.getElement();
            if (element != null) {
              evaluator.addTypeFromResolveResult(element);
            }
          }
        }
        // Set for both branches, even when a specifier resolved to nothing, so the fallback below
        // is suppressed.
        foundNamespace = true;
      }
      // Checked independently of the branch above, so one element can contribute both its own type
      // and a provided namespace.
      if (resolveResult instanceof JSElementBase) {
        JSNamespace namespace = JSNamedTypeFactory.buildProvidedNamespace((JSElementBase)resolveResult, false);
        if (namespace != null) {
          foundNamespace = true;
          evaluator.addAdditionalType(namespace, sourceElement);
        }
      }
      if (foundNamespace) {
        foundSomeNamespaces.set(true);
      }
    });

    // Also taken when no declarations were found at all. For example, an unresolved name Foo still
    // yields a static namespace named Foo.
    if (!foundSomeNamespaces.get()) {
      JSQualifiedNameImpl typeName = JSQualifiedNameImpl.create(getReferenceName(), null);

      JSNamespace classType = JSNamedTypeFactory.createNamespace(typeName, JSContext.STATIC, sourceElement, false, true, false);
      evaluator.addAdditionalType(classType, sourceElement);
    }
  }
}
