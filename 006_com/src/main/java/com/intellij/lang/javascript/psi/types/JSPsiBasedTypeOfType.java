/*
 * Wraps a PSI element as a type that is worked out only when it is substituted, by passing the
 * element and the contextual-overloads flag to JSResolveUtil.getElementJSType. Substitution goes
 * through substituteImpl to evaluate. substituteCompletely and substituteOrNull both treat a
 * substitute() result equal to this object as "nothing known" and turn it into the any type or
 * into null. Equivalence and hashing look only at the element identity and the flag, so comparing
 * two wrappers never evaluates them. The static factories wrap call arguments one by one.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.evaluation.JSExpressionTypeFactory;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeSubstitutionContext;
import com.intellij.lang.javascript.psi.JSTypeTextBuilder;
import com.intellij.lang.javascript.psi.JSTypeWithIncompleteSubstitution;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSPsiBasedTypeOfType extends JSSimpleTypeBaseImpl implements JSCodeBasedType, JSTypeWithIncompleteSubstitution {
  private final @NotNull PsiElement myElement;
  /**
   * Passed unchanged to getElementJSType on every evaluation, and part of equivalence and hashing.
   */
  protected final boolean myIsContextualOverloads;

  public JSPsiBasedTypeOfType(@NotNull JSTypeSource source, @NotNull PsiElement element, boolean isContextualOverloads) {
    super(source);
    myElement = element;
    myIsContextualOverloads = isContextualOverloads;
  }

  /**
   * Derives the type source from the element itself via
   * JSTypeSourceFactory.createTypeSource(element, true).
   */
  public JSPsiBasedTypeOfType(@NotNull PsiElement element, boolean isContextualOverloads) {
    super(JSTypeSourceFactory.createTypeSource(element, true));
    myElement = element;
    myIsContextualOverloads = isContextualOverloads;
  }

  /**
   * Final and routed through createInstance, so a subclass overrides createInstance to keep its
   * own class when only the source changes.
   */
  @Override
  protected final @NotNull JSType copyWithNewSource(@NotNull JSTypeSource source) {
    return createInstance(source);
  }

  protected @NotNull JSPsiBasedTypeOfType createInstance(@NotNull JSTypeSource source) {
    return new JSPsiBasedTypeOfType(source, myElement, myIsContextualOverloads);
  }

  @Override
  protected boolean isEquivalentToWithSameClass(@NotNull JSType type,
                                                @Nullable ProcessingContext context,
                                                boolean allowResolve) {
    // Elements are compared by reference, so two wrappers are equivalent only for the very same
    // PSI element with the same flag; neither side is evaluated.
    return ((JSPsiBasedTypeOfType)type).myElement == myElement &&
           ((JSPsiBasedTypeOfType)type).myIsContextualOverloads == myIsContextualOverloads;
  }

  @Override
  protected final boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType,
                                                       @NotNull ProcessingContext processingContext) {
    JSType substitute = substituteOrNull();
    // With nothing known about the element, nothing is assignable to it, rather than everything as
    // with the any type.
    if (substitute == null) {
      return false;
    }
    return substitute.isDirectlyAssignableType(elementType, processingContext);
  }

  @Override
  protected final int resolvedHashCodeImpl() {
    // Uses the same two fields as isEquivalentToWithSameClass, keeping hash codes consistent with
    // equivalence.
    return Objects.hash(myElement,
                        myIsContextualOverloads);
  }

  @Override
  protected final void buildTypeTextImpl(JSType.@NotNull TypeTextFormat format, @NotNull JSTypeTextBuilder builder) {
    // SIMPLE prints the element's source text without evaluating it, so an element with text foo()
    // gives #elementType(foo()); every other format evaluates the type first.
    if (format == JSType.TypeTextFormat.SIMPLE) {
      builder.append("#elementType(" + myElement.getText() + ")");
      return;
    }

    substituteCompletely().buildTypeText(format, builder);
  }

  @Override
  public final @NotNull JSType substituteCompletely() {
    JSType type = substitute();
    // When substitute() gives back this object, the text and callers see the any type carrying
    // this type's source.
    return type == this ? JSAnyType.get(getSource()) : type;
  }

  @Override
  public final JSType substituteImpl(@NotNull JSTypeSubstitutionContext context) {
    // The substitution context is ignored; the result depends only on the element and the flag.
    return evaluate();
  }

  public @Nullable JSType evaluate() {
    return JSResolveUtil.getElementJSType(myElement, myIsContextualOverloads);
  }

  public @NotNull PsiElement getElement() {
    return myElement;
  }

  public boolean isWithContextualOverloads() {
    return myIsContextualOverloads;
  }

  /** The evaluated type, or null when nothing is known about the element. */
  public @Nullable JSType substituteOrNull() {
    JSType type = substitute();
    return type == this ? null : type;
  }

  /** The function types of the evaluated type; with nothing known, those of the record form. */
  @Override
  protected @NotNull Stream<JSType> getFunctionTypesImpl(@NotNull ProcessingContext processingContext, boolean newCallSignatures) {
    JSType type = substituteOrNull();
    return type != null ? type.getFunctionTypes(processingContext, newCallSignatures)
                        : super.getFunctionTypesImpl(processingContext, newCallSignatures);
  }

  /** Makes the type of each call argument from the argument expression itself. */
  public static @NotNull JSExpressionTypeFactory getArgumentTypeFactory(boolean isContextualOverloads) {
    // Every call of the returned factory creates a new wrapper, and nothing is evaluated until
    // that wrapper is substituted.
    return argument -> new JSPsiBasedTypeOfType(argument, isContextualOverloads);
  }

  /**
   * Left empty so a recursive visitor finds no child types and never triggers evaluation of the
   * element.
   */
  @Override
  public void acceptChildren(@NotNull JSRecursiveTypeVisitor visitor) {
  }

  public static @NotNull List<JSType> mapAsArguments(JSExpression @NotNull [] arguments, boolean contextual) {
    // Eager counterpart of getArgumentTypeFactory: one wrapper per argument, in array order.
    return ContainerUtil.map(arguments, element ->
      new JSPsiBasedTypeOfType(element, contextual)
    );
  }
}
