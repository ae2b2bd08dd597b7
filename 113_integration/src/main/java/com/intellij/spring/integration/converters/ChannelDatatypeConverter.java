/*
 * Parses an attribute value holding a comma-separated list of type names into a list of PsiTypes,
 * and builds code references for each listed type. Both directions pass each trimmed piece to one
 * shared CanonicalPsiTypeConverterImpl. createReferences keeps each piece's start offset so that
 * its references point at the right place in the original text. Turning a list back into text is
 * not done here: toString returns null.
 */
package com.intellij.spring.integration.converters;

import com.intellij.openapi.util.text.DelimitedListProcessor;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiType;
import com.intellij.util.xml.CanonicalPsiTypeConverterImpl;
import com.intellij.util.xml.ConvertContext;
import com.intellij.util.xml.Converter;
import com.intellij.util.xml.CustomReferenceConverter;
import com.intellij.util.xml.GenericDomValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Converts a comma-delimited list of PsiTypes.
 */
public class ChannelDatatypeConverter extends Converter<List<PsiType>> implements CustomReferenceConverter<List<PsiType>> {
  /**
   * Does the per-type work for both fromString and createReferences, so a piece resolves the same
   * way in each.
   */
  private final CanonicalPsiTypeConverterImpl myPsiTypeConverter = new CanonicalPsiTypeConverterImpl();

  @NotNull
  @Override
  public PsiReference[] createReferences(final GenericDomValue<List<PsiType>> value,
                                         final PsiElement element,
                                         final ConvertContext context) {
    final String string = value.getStringValue();
    // With no text value there is nothing to split, so no references are made.
    if (string == null) {
      return PsiReference.EMPTY_ARRAY;
    }
    final List<PsiReference> result = new ArrayList<>();
    // DelimitedListProcessor calls processToken once for each piece between commas, passing that
    // piece's start and end offsets in the string.
    new DelimitedListProcessor(",") {

      @Override
      protected void processToken(final int start, final int end, final boolean delimitersOnly) {
        // The piece is trimmed only for resolving. The untrimmed token and its start offset go to
        // getReferences so that ranges are measured against the original string. For "a, b" the
        // second token is " b" starting at offset 2.
        final String token = string.substring(start, end);
        final PsiType type = myPsiTypeConverter.fromString(token.trim(), context);
        final PsiReference[] references = myPsiTypeConverter.getReferences(type, token, start, element);
        Collections.addAll(result, references);
      }
    }.processText(string);

    return result.toArray(new PsiReference[result.size()]);
  }

  @Override
  public @Nullable List<PsiType> fromString(@Nullable @NonNls String s, final ConvertContext context) {
    // A null value gives an empty list, not null.
    if (s == null) {
      return Collections.emptyList();
    }
    final List<PsiType> result = new ArrayList<>();
    // Whatever the type converter returns for each trimmed piece is added as is, so the list keeps
    // the order of the pieces.
    for (String str : StringUtil.split(s, ",")) {
      result.add(myPsiTypeConverter.fromString(str.trim(), context));
    }
    return result;
  }

  @Override
  public @Nullable String toString(@Nullable final List<PsiType> psiTypes, final ConvertContext context) {
    return null;
  }
}
