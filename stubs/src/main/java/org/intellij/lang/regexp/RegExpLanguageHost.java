// Stand-in for the host: what a language that hosts regular expressions supports in them.
package org.intellij.lang.regexp;

import com.intellij.psi.PsiElement;
import org.intellij.lang.regexp.psi.RegExpChar;
import org.intellij.lang.regexp.psi.RegExpElement;
import org.intellij.lang.regexp.psi.RegExpGroup;
import org.intellij.lang.regexp.psi.RegExpNamedGroupRef;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.EnumSet;

/**
 * Lists what a hosting language answers about its regular expressions; only isValidGroupName has a
 * body, which rejects null, empty or digit-first names and any character that is not a Unicode
 * letter or digit.
 */
public interface RegExpLanguageHost {
  EnumSet<RegExpGroup.Type> EMPTY_NAMED_GROUP_TYPES = EnumSet.noneOf(RegExpGroup.Type.class);
  String[][] EMPTY_COMPLETION_ITEMS_ARRAY = new String[0][];

  enum Lookbehind { NOT_SUPPORTED, VARIABLE_LENGTH_ALTERNATION, FULL }

  boolean characterNeedsEscaping(char c);

  boolean supportsPerl5EmbeddedComments();

  boolean supportsPossessiveQuantifiers();

  boolean supportsPythonConditionalRefs();

  boolean supportsNamedGroupSyntax(RegExpGroup group);

  /** A group name is a letter followed by letters or digits. */
  default boolean isValidGroupName(String name, @NotNull RegExpGroup group) {
    if (name == null || name.isEmpty() || !Character.isLetter(name.charAt(0))) return false;
    return name.chars().allMatch(Character::isLetterOrDigit);
  }

  boolean supportsNamedGroupRefSyntax(RegExpNamedGroupRef ref);

  @NotNull EnumSet<RegExpGroup.Type> getSupportedNamedGroupTypes(RegExpElement context);

  boolean supportsExtendedHexCharacter(RegExpChar regExpChar);

  Lookbehind supportsLookbehind(@NotNull RegExpGroup lookbehindGroup);

  boolean isValidCategory(@NotNull String category);

  boolean isValidPropertyValue(@NotNull String propertyName, @NotNull String value);

  String @NotNull [][] getAllPropertyValues(@NotNull String propertyName);

  boolean supportsPropertySyntax(@NotNull PsiElement context);

  String @NotNull [][] getAllKnownProperties();

  @Nullable String getPropertyDescription(@Nullable String name);

  String @NotNull [][] getKnownCharacterClasses();
}
