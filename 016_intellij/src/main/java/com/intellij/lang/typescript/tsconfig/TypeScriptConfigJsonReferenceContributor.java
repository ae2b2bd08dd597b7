/*
 * Gives path strings in tsconfig.json file references, so they can be resolved and navigated. Four
 * patterns select the strings: the elements of the "files" and "exclude" arrays, and the direct
 * values of "out" and "outDir". Each matching string is split into one reference per path segment.
 * TypeScriptConfigImpl.getFiles resolves these same references to build its file sets.
 */
package com.intellij.lang.typescript.tsconfig;

import com.intellij.javascript.JSModuleReference;
import com.intellij.json.psi.JsonFile;
import com.intellij.json.psi.JsonProperty;
import com.intellij.json.psi.JsonStringLiteral;
import com.intellij.lang.javascript.ecmascript6.TypeScriptReferenceContributor;
import com.intellij.openapi.util.TextRange;
import com.intellij.patterns.ElementPattern;
import com.intellij.patterns.PsiFilePattern;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceContributor;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.PsiReferenceRegistrar;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReference;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReferenceSet;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;

import static com.intellij.patterns.PlatformPatterns.psiElement;
import static com.intellij.patterns.PlatformPatterns.psiFile;
import static com.intellij.patterns.StandardPatterns.or;

public class TypeScriptConfigJsonReferenceContributor extends PsiReferenceContributor {
  public static final String OUT_PROPERTY = "out";
  public static final String OUT_DIR_PROPERTY = "outDir";

  /**
   * The match is on the exact name tsconfig.json, so strings in a file with any other name, such
   * as jsconfig.json, get no references from here.
   */
  private static final PsiFilePattern.Capture<JsonFile> TS_CONFIG_FILE_PATTERN =
    psiFile(JsonFile.class).withName(TypeScriptConfig.TS_CONFIG_JSON);

  /**
   * The literal's parent is the array and its grandparent is the property, hence level 2.
   */
  private static final ElementPattern<? extends PsiElement> PATTERN_FILES_ARRAY =
    psiElement(JsonStringLiteral.class).inFile(TS_CONFIG_FILE_PATTERN).withSuperParent(2, psiElement(JsonProperty.class)
      .withName(TypeScriptConfig.FILES_PROPERTY));

  private static final ElementPattern<? extends PsiElement> PATTERN_EXCLUDE_ARRAY =
    psiElement(JsonStringLiteral.class).inFile(TS_CONFIG_FILE_PATTERN).withSuperParent(2, psiElement(JsonProperty.class)
      .withName(TypeScriptConfig.EXCLUDES_PROPERTY));

  /**
   * Here the literal is the property's value itself, so its direct parent is the property, hence
   * level 1.
   */
  private static final ElementPattern<? extends PsiElement> PATTERN_OUT_FILE =
    psiElement(JsonStringLiteral.class).inFile(TS_CONFIG_FILE_PATTERN).withSuperParent(1, psiElement(JsonProperty.class)
      .withName(OUT_PROPERTY));

  private static final ElementPattern<? extends PsiElement> PATTERN_OUT_DIR =
    psiElement(JsonStringLiteral.class).inFile(TS_CONFIG_FILE_PATTERN).withSuperParent(1, psiElement(JsonProperty.class)
      .withName(OUT_DIR_PROPERTY));

  @Override
  public void registerReferenceProviders(@NotNull PsiReferenceRegistrar registrar) {
    // A single provider serves all four patterns and is registered with priority 100.0.
    registrar.registerReferenceProvider(
      or(PATTERN_FILES_ARRAY, PATTERN_OUT_FILE, PATTERN_OUT_DIR, PATTERN_EXCLUDE_ARRAY),
      new PsiReferenceProvider() {
        @NotNull
        @Override
        public PsiReference[] getReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext context) {
          if (element instanceof JsonStringLiteral) {
            String value = ((JsonStringLiteral)element).getValue();
            // The start offset of 1 skips the opening quote, so each segment's range lines up with
            // the path text inside the literal.
            FileReference[] allReferences = new FileReferenceSet(value, element, 1, null, false) {
              @Override
              public FileReference createFileReference(TextRange range, int index, String text) {
                // Each segment becomes a JSModuleReference that is given the TypeScript extension
                // list.
                return new JSModuleReference(text, index, range, this, TypeScriptReferenceContributor.TYPESCRIPT_EXTENSIONS);
              }
            }.getAllReferences();
            return allReferences;
          }
          // The patterns only match string literals, so this branch is just a guard and yields no
          // references.
          return PsiReference.EMPTY_ARRAY;
        }
      }, 100.0
    );
  }
}
