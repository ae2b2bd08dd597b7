/*
 * Represents a type written as import-style text and resolves that text against its source element
 * only when needed. Substitution asks the dialect's import handler for matching elements and turns
 * classes into their instance or static types, dropping named class types that repeat the same
 * text. Variables and files, or any element in a static context, contribute their element types,
 * and all results are joined into a contextual union. If nothing resolves, the type becomes any.
 * The raw text takes part in display, equality, hashing and serialization alongside the named-type
 * state.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeSubstitutionContext;
import com.intellij.lang.javascript.psi.JSTypeTextBuilder;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.JSImportHandler;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.JSTypeResolveResult;
import com.intellij.lang.javascript.psi.types.evaluable.JSTypeWithDeclarations;
import com.intellij.psi.PsiElement;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;

import java.text.CharacterIterator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSImportType extends JSNamedType implements JSEvaluableType, JSTypeWithDeclarations {

  /**
   * Raw text as written; it is used for resolution as well as for display, equality, hashing and
   * serialization.
   */
  private final String myTypeText;

  public JSImportType(String typeText, @NotNull JSTypeSource source, @NotNull JSTypeContext jsTypeContext) {
    super(source, jsTypeContext);
    myTypeText = typeText;
  }

  protected JSImportType(@NotNull JSTypeSource source, @NotNull CharacterIterator serialized) {
    // The base state is read first and the text after it, matching the write order in serialize.
    super(source, serialized);
    myTypeText = JSTypeSerializer.readString(serialized);
  }

  @NotNull
  @Override
  protected JSType copyTypeHierarchy(@NotNull Function<JSType, JSType> childTransform) {
    // The type holds no child types, so the transform is not applied.
    return this;
  }

  @Override
  @NotNull
  protected JSType copyWithNewSource(@NotNull JSTypeSource source) {
    // Keeps the text and the type context and changes only the source.
    return new JSImportType(myTypeText, source, getTypeContext());
  }

  @Override
  protected boolean isEquivalentToWithSameClass(@NotNull JSType type,
                                               @Nullable ProcessingContext cache,
                                               boolean assumeEqualsByText) {
    return super.isEquivalentToWithSameClass(type, cache, assumeEqualsByText) &&
           myTypeText.equals(((JSImportType)type).myTypeText);
  }

  @Override
  protected void buildTypeTextImpl(@NotNull final TypeTextFormat format, @NotNull final JSTypeTextBuilder builder) {
    // In a static type context the text is prefixed, for example "typeof Foo"; otherwise the raw
    // text is printed.
    final boolean isStatic = getTypeContext() == JSTypeContext.STATIC;
    builder.append((isStatic ? "typeof " : "") + myTypeText);
  }

  @Nullable
  @Override
  protected JSType substituteImpl(@NotNull JSTypeSubstitutionContext context) {
    Collection<? extends PsiElement> elements = resolveElements();
    if (elements.isEmpty()) {
      // An unresolvable import falls back to any, keeping the same source.
      return JSAnyType.get(getSource());
    }

    return convertImportType(elements);
  }

  @NotNull
  private Collection<? extends PsiElement> resolveElements() {
    final PsiElement source = getSourceElement();
    // Without a source element there is nothing to resolve against, so no declarations are
    // returned.
    if (source == null) return Collections.emptyList();

    JSImportHandler importHandler = JSDialectSpecificHandlersFactory.forElement(source).getImportHandler();
    // Resolution uses the source element and the JS context, so the same text can resolve
    // differently in different places.
    JSTypeResolveResult result = importHandler.resolveMainElementName(myTypeText, source, getJSContext());
    return result.getElements();
  }

  @NotNull
  private JSType convertImportType(Collection<? extends PsiElement> elements) {
    final List<JSType> resultTypes = new SmartList<>();
    final boolean isStatic = getJSContext() == JSContext.STATIC;
    Set<String> qNameTypes  = new HashSet<>();
    for (PsiElement e : elements) {
      if (e instanceof JSClass) {
        // A static context selects the class's static type. Named types are kept only the first
        // time their text appears, while other type kinds are always added.
        final JSType type = isStatic ? ((JSClass)e).getStaticJSType() : ((JSClass)e).getJSType();
        // skip duplicates for JSNamedType
        if (!(type instanceof JSNamedType) || qNameTypes.add(type.getTypeText())) {
          resultTypes.add(type);
        }
      }
      else if (isStatic || e instanceof JSVariable || e instanceof JSFile) {
        // Non-class elements contribute only in a static context or when they are variables or
        // files; a null element type is skipped.
        ContainerUtil.addIfNotNull(resultTypes, JSResolveUtil.getElementJSType(e));
      }
    }
    // The union is built even for a single result, and it carries this type's source.
    return JSCompositeTypeFactory.createContextualUnionType(resultTypes, getSource());
  }

  @Override
  protected int resolvedHashCodeImpl() {
    // The hash combines the text with the type context.
    return Objects.hash(myTypeText.hashCode(), super.getTypeContext());
  }

  @Override
  public void serialize(@NotNull StringBuilder outputStream) {
    super.serialize(outputStream);
    JSTypeSerializer.writeString(myTypeText, outputStream);
  }

  @Override
  @NotNull
  public Collection<PsiElement> getDeclarations() {
    // The text is resolved again on each call, and each call returns a new list.
    return new ArrayList<>(resolveElements());
  }

  /** The import type's text as written, e.g. import("preact").JSX. */
  public String getSimpleText() {
    return myTypeText;
  }
}
