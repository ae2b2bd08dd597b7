/*
 * Shared base for JS type objects, each carrying a JSTypeSource that the language checks, scope
 * lookup and type-helper choice all read. A recursive visitor can rewrite sources in place.
 * transformTypeHierarchy applies a transformation and falls back to a subclass copy only when the
 * transformation returns this same instance. asRecordType substitutes first and otherwise builds a
 * resolved record, caching it per type when the source has a PSI element.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.Language;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.JSTypeHelper;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.util.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JSTypeBaseImpl extends UserDataHolderBase implements JSType {

  private JSTypeSource mySource;

  protected JSTypeBaseImpl(@NotNull final JSTypeSource source) {
    mySource = source;
  }

  public void accept(JSRecursiveTypeVisitor visitor) {
    visitor.visitJSTypeBaseImpl(this);
  }

  public void acceptChildren(JSRecursiveTypeVisitor visitor) {
  }

  // Replaces the empty source of this type and all nested types with the given one
  public void setSourceIfEmpty(final JSTypeSource source) {
    final JSRecursiveTypeVisitor visitor = new JSRecursiveTypeVisitor() {
      @Override
      public void visitJSTypeBaseImpl(JSType type) {
        // Identity check: only the shared EMPTY instance is replaced, and the cast assumes every
        // visited type is a JSTypeBaseImpl.
        if(((JSTypeBaseImpl)type).mySource == JSTypeSource.EMPTY) {
          ((JSTypeBaseImpl)type).mySource = source;
        }
        // Delegates to the base visitor after the check, so the replacement happens before any
        // traversal it performs.
        super.visitJSTypeBaseImpl(type);
      }
    };

    accept(visitor);
  }

  @Nullable
  public PsiFile getScope() {
    return mySource == null ? null : mySource.getScope();
  }

  public boolean isEcma() {
    return mySource != null && mySource.isEcma();
  }

  public boolean isTypeScript() {
    return mySource != null && mySource.getLanguage() == JSTypeSource.SourceLanguage.TS;
  }

  public boolean isJavaScript() {
    // A null source counts as JavaScript, whereas isEcma, isTypeScript and isExplicitlyDeclared
    // return false on null.
    return mySource == null || mySource.getLanguage() == JSTypeSource.SourceLanguage.JS;
  }

  public boolean isExplicitlyDeclared() {
    return mySource != null && mySource.isExplicitlyDeclared();
  }

  @NotNull
  protected JSTypeHelper getTypeHelper() {
    Language language = null;
    // Maps the source language to the dialect whose handlers supply the type helper, e.g. AS
    // selects the ECMAScript L4 dialect.
    switch (getSource().getLanguage()) {
      case TS:
        language = JavaScriptSupportLoader.TYPESCRIPT;
        break;
      case AS:
        language = JavaScriptSupportLoader.ECMA_SCRIPT_L4;
        break;
      case JS:
        language = JavascriptLanguage.INSTANCE;
        break;
    }
    return JSDialectSpecificHandlersFactory.forLanguage(language).getTypeHelper();
  }

  @Override
  @NotNull
  public String getTypeText() {
    return getTypeText(TypeTextFormat.SIMPLE);
  }

  @Override
  public JSClass resolveClass() {
    return null;
  }

  @NotNull
  @Override
  public String getResolvedTypeText() {
    return getTypeText(TypeTextFormat.RESOLVED);
  }

  @NotNull
  @Override
  public JSTypeSource getSource() {
    return mySource;
  }

  @NotNull
  @Override
  public final JSType transformTypeHierarchy(@NotNull Function<JSType, JSType> transformation, @Nullable JSTypeSource newSource) {
    final JSType type = transformation.fun(this);
    // Reference comparison: returning this means unchanged, so the subclass copies its hierarchy
    // itself, given the same transformation and the requested source.
    return type != this ? type : copyTypeHierarchy(transformation, newSource);
  }

  protected JSTypeSource getSourceForCopy(@Nullable JSTypeSource newSource) {
    // A null newSource keeps the current source for the copy.
    return newSource != null ? newSource : getSource();
  }

  protected abstract JSType copyTypeHierarchy(@NotNull Function<JSType, JSType> transformation, @Nullable JSTypeSource newSource);

  @NotNull
  public JSType substitute() {
    // Default is no substitution, so asRecordTypeNoCache goes straight to buildResolvedType.
    return this;
  }

  @NotNull
  @Override
  public JSRecordType asRecordType() {
    JSTypeSource source = getSource();
    PsiElement element = source.getSourceElement();
    // Caching needs a project from the source element; without one the record is rebuilt on every
    // call.
    if (element != null) {
      return CachedValuesManager.getManager(element.getProject()).getCachedValue(
        this,
        new CachedValueProvider<JSRecordType>() {
          @Nullable
          public Result<JSRecordType> compute() {
            // Cached per type instance and dropped whenever the type invalidation dependency
            // changes.
            return Result.create(asRecordTypeNoCache(), JSTypeUtils.getTypeInvalidationDependency());
          }
        });
    }

    return asRecordTypeNoCache();
  }

  @NotNull
  protected JSRecordType asRecordTypeNoCache() {
    final JSType substitute = substitute();
    // A different substitute delegates to its own asRecordType, and its cache; otherwise the
    // parser builds the record from this type.
    if (substitute != this) return substitute.asRecordType();
    return TypeScriptTypeParser.buildResolvedType(this);
  }
}
