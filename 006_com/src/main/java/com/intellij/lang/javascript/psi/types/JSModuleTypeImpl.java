/*
 * Gives a JavaScript module file a type that stays lazy: it holds only the file as its source and,
 * on substitution, becomes the record type built from that file's module exports. Equivalence and
 * hashing follow the source file, so two instances over the same file are treated alike.
 * createTypeForFile is the entry point and refuses files whose module status is CommonJS.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeSubstitutionContext;
import com.intellij.lang.javascript.psi.JSTypeTextBuilder;
import com.intellij.lang.javascript.psi.JSTypeWithIncompleteSubstitution;
import com.intellij.lang.javascript.psi.resolve.JSSimpleTypeProcessor;
import com.intellij.lang.javascript.psi.types.evaluable.JSEvaluableOnlyType;
import com.intellij.psi.PsiElement;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;

import java.text.CharacterIterator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSModuleTypeImpl extends JSTypeBaseImpl implements JSEvaluableOnlyType, JSCodeBasedType, JSType.CompositeStructure, JSTypeWithIncompleteSubstitution {
  public JSModuleTypeImpl(@NotNull JSTypeSource source) {
    super(source);
    // Later steps assert or cast the source element to JSFile, so a module type may only be built
    // over a file.
    assert source.getSourceElement() instanceof JSFile;
  }

  /**
   * Nothing is read from the stream; the type is rebuilt from its source file alone, because its
   * content comes from substitution.
   */
  public JSModuleTypeImpl(@NotNull JSTypeSource source, @NotNull CharacterIterator inputStream) {
    this(source);
  }

  @NotNull
  @Override
  protected JSType copyTypeHierarchy(@NotNull Function<JSType, JSType> childTransform) {
    // Substitutes first, so the transform runs over the exports record rather than over this
    // module type itself.
    return substitute().transformTypeHierarchy(childTransform);
  }

  @NotNull
  @Override
  protected JSType copyWithNewSource(@NotNull JSTypeSource source) {
    return new JSModuleTypeImpl(source);
  }


  @Override
  protected boolean isEquivalentToWithSameClass(@NotNull JSType type, @Nullable ProcessingContext context, boolean allowResolve) {
    // Identity on the source element: two module types are equivalent only when they point at the
    // same file object.
    return type instanceof JSModuleTypeImpl && getSourceElement() == type.getSourceElement();
  }

  @Override
  protected int resolvedHashCodeImpl() {
    return getSourceHashCode();
  }

  @Override
  protected void buildTypeTextImpl(@NotNull TypeTextFormat format, @NotNull JSTypeTextBuilder builder) {
    // SIMPLE text is the fixed marker modt(); other formats print the exports record, falling back
    // to any when substitution hands back this same type.
    if (format == TypeTextFormat.SIMPLE) {
      builder.append("modt()");
    }
    else {
      final JSType type = substitute();
      if (type != this) type.buildTypeText(format, builder);
      else {
        builder.append("any");
      }
    }
  }

  @Override
  protected JSType substituteImpl(@NotNull JSTypeSubstitutionContext context) {
    final PsiElement el = getSourceElement();
    assert el instanceof JSFile;
    return substituteForFile((JSFile)el);
  }

  @Nullable
  private static JSSimpleRecordTypeImpl substituteForFile(JSFile el) {
    // The file is passed as both arguments; the result may be null.
    return JSSimpleTypeProcessor.buildRecordTypeFromModuleExports(el, el);
  }

  @NotNull
  @Override
  public JSType substituteCompletely() {
    return substitute();
  }

  @Nullable
  public static JSType createTypeForFile(@NotNull JSFile file) {
    JSFile.ModuleStatus moduleStatus = file.getModuleStatus();
    // CommonJS files get no module type, so callers receive null and must handle it.
    if (moduleStatus == JSFile.ModuleStatus.COMMONJS) return null;
    return new JSModuleTypeImpl(JSTypeSourceFactory.createTypeSource(file, true));
  }
}
