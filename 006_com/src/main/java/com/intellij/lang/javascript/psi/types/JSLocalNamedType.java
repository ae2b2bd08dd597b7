/*
 * Models a named type that is visible only inside a local scope, so identity depends on both its
 * qualified name and that scope. The scope is found from the type source on first use and cached,
 * and equality and hashing both include it, so same-named local types in different scopes stay
 * distinct. Serialization appends the qualified name after the base data. getFunctionTypesImpl
 * supplies construct signatures only: from TypeScript interfaces in JavaScript, from the record
 * form elsewhere, or else a synthesized signature that creates this named type.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.ecmascript6.TypeScriptSignatureChooser;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeTextBuilder;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.openapi.util.NullableLazyValue;
import com.intellij.psi.PsiElement;
import com.intellij.util.ProcessingContext;
import com.intellij.util.ThreeState;
import com.intellij.util.containers.ContainerUtil;

import java.text.CharacterIterator;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JSLocalNamedType extends JSNamedType {
  @NotNull private final JSQualifiedName myName;
  /**
   * Computed once on first getLocalScope call and may stay null when the source yields no scope.
   */
  @NotNull private final NullableLazyValue<PsiElement> myLocalScope =
    NullableLazyValue.createValue(() -> JSTypeUtils.getLocalScopeFromSource(this));

  protected JSLocalNamedType(@NotNull JSQualifiedName qualifiedName, @NotNull JSTypeSource source, @NotNull JSTypeContext jsTypeContext) {
    super(source, jsTypeContext);
    myName = qualifiedName;
  }

  protected JSLocalNamedType(@NotNull JSTypeSource typeSource, @NotNull CharacterIterator inputStream) {
    super(typeSource, inputStream);
    // Reads the name written last by serialize, after the base class has consumed its own data.
    myName = JSQualifiedNameImpl.fromQualifiedName(JSTypeSerializer.readString(inputStream));
  }

  @Override
  public void serialize(@NotNull StringBuilder outputStream) {
    super.serialize(outputStream);
    JSTypeSerializer.writeString(myName.getQualifiedName(), outputStream);
  }

  @Override
  protected boolean isEquivalentToWithSameClass(@NotNull JSType type, ProcessingContext context, boolean allowResolve) {
    // Both the name and the resolved local scope must match, so the same name declared in two
    // functions gives two different types.
    return myName.equals(((JSLocalNamedType)type).myName) && Objects.equals(getLocalScope(), ((JSLocalNamedType) type).getLocalScope());
  }

  @Override
  @NotNull
  public JSQualifiedName getQualifiedName() {
    return myName;
  }

  @Override
  protected void buildTypeTextImpl(@NotNull TypeTextFormat format, @NotNull JSTypeTextBuilder builder) {
    builder.append(myName.getQualifiedName());
  }

  @Override
  @NotNull
  protected JSType copyWithNewSource(@NotNull JSTypeSource newSource) {
    return new JSLocalNamedType(myName, newSource, getTypeContext());
  }

  @Override
  @NotNull
  public JSNamespace copyWithTypeContext(@NotNull JSTypeContext typeContext) {
    return new JSLocalNamedType(myName, getSource(), typeContext);
  }

  @Override
  protected int resolvedHashCodeImpl() {
    // Uses the same parts as equality so that equivalent types hash alike.
    return Objects.hash(super.resolvedHashCodeImpl(), myName, getLocalScope());
  }

  @Override
  public boolean isLocal() {
    return true;
  }

  @Override
  @Nullable
  public PsiElement getLocalScope() {
    return myLocalScope.getValue();
  }

  @Override
  @NotNull
  protected Stream<JSType> getFunctionTypesImpl(@NotNull ProcessingContext context, boolean withNew) {
    // Only signatures used with new are produced, so a plain call query gets nothing.
    if (!withNew) {
      return Stream.empty();
    }

    final JSTypeSource source = getSource();
    if (source.isJavaScript()) {
      // In JavaScript, interfaces found for this type contribute their construct signatures.
      Collection<TypeScriptInterface> interfaces = JSTypeUtils.getTypeScriptInterfaceInJavaScriptContext(this);
      if (interfaces.size() > 0) {
        // Each interface contributes its call signatures filtered with ThreeState true, each
        // turned into a function type.
        return interfaces.stream().flatMap(anInterface -> TypeScriptSignatureChooser.getCallSignatures(
                anInterface, ThreeState.fromBoolean(true)).stream())
                .map(fn -> TypeScriptTypeParser.buildFunctionType(fn.myFunctionItem));
      }
    }

    // Apart from the interface case above, only a type declared by a class gets a construct
    // signature.
    if (!(getSourceElement() instanceof JSClass)) {
      return Stream.empty();
    }

    // Outside JavaScript the record form of the type is queried first; in JavaScript staticType is
    // this and the step is skipped.
    JSType staticType = !isJavaScript() ? asRecordType() : this;
    if (staticType != this) {
      // Prefer construct signatures declared on the record type, if there are any.
      Stream<JSType> types = staticType.getFunctionTypes(context, true);
      // The stream is collected because emptiness must be tested and a stream can be consumed only
      // once.
      List<JSType> list = types.collect(Collectors.toList());
      if (!list.isEmpty()) {
        return list.stream();
      }
    }

    JSTypeSource newSource = source;

    final PsiElement scope = getLocalScope();
    // A source rebuilt from the local scope, keeping strictness, lets the return type name resolve
    // where the class is declared.
    if (scope != null) {
      newSource = JSTypeSourceFactory.createTypeSource(scope, newSource.isStrict());
    }

    // The return type is rebuilt from the type's own code text in the instance context, so the
    // synthesized signature yields an instance.
    final JSType returnType = JSNamedTypeFactory.createType(getTypeText(TypeTextFormat.CODE), newSource, JSContext.INSTANCE);
    final JSRecordTypeImpl.CallSignatureImpl signature =
      new JSRecordTypeImpl.CallSignatureImpl(true, new JSFunctionTypeImpl(newSource, ContainerUtil.emptyList(), returnType));
    // The result is a record type with one parameterless signature, wrapped in a single-element
    // stream.
    return Stream.of(new JSRecordTypeImpl(newSource, Collections.singletonList(signature)));
  }
}
