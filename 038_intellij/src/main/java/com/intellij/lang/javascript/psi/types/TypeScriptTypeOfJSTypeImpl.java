/*
 * Models a TypeScript `typeof <name>` type whose meaning is found only during substitution. The
 * stored text is resolved as a qualified name from the source element, and the lookup result is
 * cached on that element. The resolved declarations become a union of their types. If nothing
 * resolves, the result is `Window` for `globalThis` and the any type otherwise. Assignability
 * checks go through the same substitution, while equivalence compares only the text and the source
 * element.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.ecmascript6.TypeScriptQualifiedNameResolver;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeOwner;
import com.intellij.lang.javascript.psi.JSTypeSubstitutionContext;
import com.intellij.lang.javascript.psi.JSTypeTextBuilder;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptCompileTimeType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.ParameterizedCachedValue;
import com.intellij.psi.util.ParameterizedCachedValueProvider;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TypeScriptTypeOfJSTypeImpl extends JSSimpleTypeBaseImpl implements JSEvaluableType {
  /**
   * Computes the declarations for a (context element, qualified name) pair with a TypeScript
   * qualified-name resolver. The result is cached until the shared type-invalidation dependency
   * reports a change.
   */
  private static final ParameterizedCachedValueProvider<Collection<? extends PsiElement>, Pair<PsiElement, String>> PROVIDER =
    param -> {
      PsiElement element = param.first;
      String referenceString = param.second;

      final TypeScriptQualifiedNameResolver resolver = new TypeScriptQualifiedNameResolver(element, true);
      final Collection<? extends PsiElement> result = resolver.resolveQualifiedName(referenceString);
      return CachedValueProvider.Result.create(result, JSTypeUtils.getTypeInvalidationDependency());
    };

  /**
   * Key under which the resolution result is stored on the context element through the caching
   * manager.
   */
  public static final Key<ParameterizedCachedValue<Collection<? extends PsiElement>, Pair<PsiElement, String>>> TYPEOF_RESOLVE_KEY =
    Key.create("typeof.resolve.store");

  /**
   * Operand text written after `typeof`, such as `foo.bar`; buildTypeTextImpl prints it back
   * verbatim.
   */
  @NotNull
  private final String myText;

  @NotNull
  public String getText() {
    return myText;
  }

  public TypeScriptTypeOfJSTypeImpl(@NotNull String typeOfText, @NotNull JSTypeSource source) {
    super(source);
    myText = typeOfText;
  }

  @Override
  protected void buildTypeTextImpl(@NotNull final TypeTextFormat format, @NotNull final JSTypeTextBuilder builder) {
    builder.append("typeof " + myText);
  }

  @Override
  protected int resolvedHashCodeImpl() {
    // Mixes the source hash with the text, so two `typeof` types with the same text but different
    // sources usually hash differently.
    return Objects.hash(getSourceHashCode(), getText().hashCode());
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @NotNull ProcessingContext processingContext) {
    // Assignability is judged on the resolved type, not on the `typeof` wrapper itself.
    return substitute().isDirectlyAssignableType(elementType, processingContext);
  }

  @NotNull
  @Override
  protected JSType copyWithNewSource(@NotNull JSTypeSource source) {
    return new TypeScriptTypeOfJSTypeImpl(myText, source);
  }

  @Override
  protected boolean isEquivalentToWithSameClass(@NotNull JSType type, ProcessingContext context, boolean allowResolve) {
    final JSTypeSource s = getSource();
    final PsiElement source = s.getSourceElement();
    // A type whose own source element is missing or invalidated is never equivalent to anything,
    // not even to itself.
    if (source == null || !source.isValid()) return false;
    if (type instanceof TypeScriptTypeOfJSTypeImpl) {
      final TypeScriptTypeOfJSTypeImpl t = (TypeScriptTypeOfJSTypeImpl)type;
      if (t.myText.equals(myText)) {
        final JSTypeSource source1 = type.getSource();
        // Requires the very same PSI element instance, so equal text written in two different
        // places is not treated as equivalent.
        if (source1.getSourceElement() == source) return true;
      }
    }
    return false;
  }

  @Override
  public @Nullable JSType substituteImpl(@NotNull JSTypeSubstitutionContext context) {
    final PsiElement element = getSourceElement();
    // Without a source element there is no scope to resolve the name in, so the result is the any
    // type.
    if (element == null) {
      return JSAnyType.get(getSource());
    }

    Collection<? extends PsiElement> result = getTypeOfResultElements(element, myText);
    if (result.size() > 0) {
      // The direct context of the source element may be the declaration that owns this annotation.
      // It is passed on so that a `typeof` cannot resolve to its own declaration.
      final PsiElement parent = element.getContext();
      final JSTypeOwner enclosingNamedOwner = parent instanceof JSTypeOwner ? (JSTypeOwner) parent : null;
      return convertResolvedElementsToType(result, context, enclosingNamedOwner);
    } else if ("globalThis".equals(myText)) {
      return new JSTypeImpl("Window", getSource(), JSTypeContext.INSTANCE, false);
    }

    return JSAnyType.get(element, false);
  }

  @SuppressWarnings("unchecked")
  public static @NotNull Collection<? extends PsiElement> getTypeOfResultElements(@NotNull PsiElement element, @NotNull String text) {
    // Shared entry point for the cached lookup; the pair is the parameter passed to PROVIDER when
    // the value has to be computed.
    return CachedValuesManager.getManager(element.getProject())
      .getParameterizedCachedValue(element, TYPEOF_RESOLVE_KEY, PROVIDER, false, Pair.create(element, text));
  }

  private @Nullable JSType convertResolvedElementsToType(Collection<? extends PsiElement> result,
                                                         @NotNull JSTypeSubstitutionContext context,
                                                         @Nullable JSTypeOwner enclosingNamedOwner) {
    // Drops compile-time-only declarations, non-instantiated modules and the enclosing owner, then
    // turns each remaining declaration into its type; toType may yield null here.
    final List<JSType> types = result.stream()
      .filter(element -> isRealElement(element) && !element.isEquivalentTo((PsiElement)enclosingNamedOwner))
      .map(TypeScriptTypeOfJSTypeImpl::toType)
      .collect(Collectors.toList());

    List<JSType> mapped =
    ContainerUtil.mapNotNull(types, typeParam -> typeParam == null ? null : context.substituteNested(typeParam));

    // mapNotNull silently drops nulls, so a size change means some element had no type or failed
    // substitution. For example, three declarations with one null type give 2 != 3, and the whole
    // result becomes null instead of a partial union.
    if (mapped.size() != types.size()) return null;
    // One resolved type stays as is after optimization; several form a contextual union that is
    // simplified without further resolution.
    return JSCompositeTypeImpl
      .optimizeTypeIfComposite(JSCompositeTypeFactory.createContextualUnionType(mapped, getSource()),
                               JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_NO_RESOLVE);
  }

  private static @Nullable JSType toType(@NotNull PsiElement el) {
    // Namespaces and modules get a type built from their declared members; every other element
    // uses its ordinary JS type.
    if (el instanceof TypeScriptModule) {
      return TypeScriptTypeParser.buildTypeForModule((TypeScriptModule)el);
    }
    return JSResolveUtil.getElementJSType(el);
  }

  /**
   * Left empty because the operand is raw text and holds no JSType for a visitor to walk.
   */
  @Override
  public void acceptChildren(@NotNull JSRecursiveTypeVisitor visitor) {
  }

  private static boolean isRealElement(@Nullable PsiElement el) {
    // Keeps a module only when it is instantiated, meaning it exists at runtime; type-only
    // declarations are excluded the same way.
    return el != null && !(el instanceof TypeScriptCompileTimeType) && (!(el instanceof TypeScriptModule) || ((TypeScriptModule)el).isInstantiated());
  }
}
