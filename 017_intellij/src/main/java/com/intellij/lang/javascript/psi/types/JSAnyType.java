/*
 * Represents the untyped "any" type with six shared instances, one for each source language (TS,
 * JS, AS) and strictness flag. Every factory, deserialization and copyWithNewSource returns one of
 * these instances rather than creating a new one. Serialization writes one language letter
 * followed by the strictness boolean, and deserialize reads them back in the same order.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.psi.PsiElement;
import com.intellij.util.ProcessingContext;

import java.text.CharacterIterator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSAnyType extends JSSimpleTypeBaseImpl implements JSNamespace, JSUtilType {
  @NotNull
  private final JSTypeSource.SourceLanguage myLanguage;

  /**
   * Instances with the strict flag set are the "Declared" ones and the others are the "Evaluated"
   * ones. The get and getWithLanguage factories both follow this mapping.
   */
  private static final JSAnyType ourTSDeclared = new JSAnyType(JSTypeSource.SourceLanguage.TS, true);
  private static final JSAnyType ourTSEvaluated = new JSAnyType(JSTypeSource.SourceLanguage.TS, false);

  private static final JSAnyType ourJSDeclared = new JSAnyType(JSTypeSource.SourceLanguage.JS, true);
  private static final JSAnyType ourJSEvaluated = new JSAnyType(JSTypeSource.SourceLanguage.JS, false);

  private static final JSAnyType ourASDeclared = new JSAnyType(JSTypeSource.SourceLanguage.AS, true);
  private static final JSAnyType ourASEvaluated = new JSAnyType(JSTypeSource.SourceLanguage.AS, false);

  /**
   * The source has no PSI element, so these instances carry only a language and a strictness flag.
   */
  protected JSAnyType(@NotNull final JSTypeSource.SourceLanguage language, boolean isStrict) {
    super(new JSTypeSource(null, null, language, isStrict));
    myLanguage = language;
  }

  @NotNull
  public static JSAnyType deserialize(@NotNull final CharacterIterator inputStream) {
    char languageChar = inputStream.current();
    inputStream.next();

    final boolean isStrict = JSTypeSerializer.readBoolean(inputStream);

    final JSTypeSource.SourceLanguage language;

    switch (languageChar) {
      case 'J' -> language = JSTypeSource.SourceLanguage.JS;
      case 'T' -> language = JSTypeSource.SourceLanguage.TS;
      case 'A' -> language = JSTypeSource.SourceLanguage.AS;
      default -> throw new JSTypeSerializer.JSTypeDeserializationException();
    }

    return getWithLanguage(language, isStrict);
  }

  @Override
  public void serialize(@NotNull final StringBuilder outputStream) {
    switch (myLanguage) {
      case JS -> outputStream.append('J');
      case TS -> outputStream.append('T');
      case AS -> outputStream.append('A');
      default -> {
      }
    }

    JSTypeSerializer.writeBoolean(isSourceStrict(), outputStream);
  }

  @NotNull
  public static JSAnyType get(@NotNull final JSTypeSource source) {
    return get(source.getSourceElement(), source.isStrict());
  }

  /**
   * The dialect is checked as TypeScript first, then ActionScript. A null context or any other
   * dialect falls back to the JS instances.
   */
  @NotNull
  public static JSAnyType get(@Nullable PsiElement context, boolean isStrict) {
    if (context != null && DialectDetector.isTypeScript(context)) {
      return isStrict ? ourTSDeclared : ourTSEvaluated;
    }
    else if (context != null && DialectDetector.isActionScript(context)) {
      return isStrict ? ourASDeclared : ourASEvaluated;
    }
    else {
      return isStrict ? ourJSDeclared : ourJSEvaluated;
    }
  }

  /**
   * If the source has no PSI element, the language stored in the source is used. Otherwise the
   * language is detected from the element's dialect, as in get.
   */
  public static JSAnyType getByTypeSource(@NotNull JSTypeSource source) {
    return source.getSourceElement() == null ? getWithLanguage(source.getLanguage(), source.isStrict())
                                              : JSAnyType.get(source.getSourceElement(), source.isStrict());
  }

  @NotNull
  public static JSAnyType getWithLanguage(JSTypeSource.SourceLanguage language, boolean isExplicitlyDeclared) {
    if (language == JSTypeSource.SourceLanguage.TS) {
      return isExplicitlyDeclared ? ourTSDeclared : ourTSEvaluated;
    }
    else if (language == JSTypeSource.SourceLanguage.AS) {
      return isExplicitlyDeclared ? ourASDeclared : ourASEvaluated;
    }
    else {
      return isExplicitlyDeclared ? ourJSDeclared : ourJSEvaluated;
    }
  }

  @NotNull
  @Override
  public String getTypeText(final TypeTextFormat format) {
    // For example, a TS instance prints "any", while JS and AS instances print "*".
    return myLanguage == JSTypeSource.SourceLanguage.TS ? "any" : "*";
  }

  @Override
  protected int resolvedHashCodeImpl() {
    return hashCode();
  }

  /**
   * The visitor is not called at all for this type, since there are no children to visit.
   */
  @Override
  public void accept(JSRecursiveTypeVisitor visitor) { }

  /**
   * Every element type is treated as assignable.
   */
  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @NotNull final ProcessingContext processingContext) {
    return true;
  }

  /**
   * Any two instances are equivalent, whatever their language or strictness.
   */
  @Override
  public boolean isEquivalentToWithSameClass(@NotNull JSType type, @Nullable ProcessingContext processingContext, boolean allowResolve) {
    return true;
  }

  /**
   * Only the language and strictness of the new source are used, and its element is discarded.
   */
  @Override
  @NotNull
  protected JSAnyType copyWithNewSource(@NotNull final JSTypeSource source) {
    return getWithLanguage(source.getLanguage(), source.isStrict());
  }

  @Override
  @Nullable
  public JSQualifiedName getQualifiedName() {
    return null;
  }

  @Override
  @NotNull
  protected JSRecordType asRecordTypeNoCache() {
    return emptyRecordType();
  }

  @Override
  public boolean isDeclaration() {
    return false;
  }

  @NotNull
  @Override
  public JSContext getJSContext() {
    return JSContext.UNKNOWN;
  }
}
