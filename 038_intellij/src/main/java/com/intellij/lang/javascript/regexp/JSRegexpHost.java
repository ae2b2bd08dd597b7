package com.intellij.lang.javascript.regexp;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSStringUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.source.resolve.FileContextUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;

import java.util.EnumSet;
import java.util.List;

import org.intellij.lang.regexp.DefaultRegExpPropertiesProvider;
import org.intellij.lang.regexp.RegExpLanguageHost;
import org.intellij.lang.regexp.ecmascript.EcmaScriptUnicodeRegexpLanguage;
import org.intellij.lang.regexp.psi.RegExpChar;
import org.intellij.lang.regexp.psi.RegExpElement;
import org.intellij.lang.regexp.psi.RegExpGroup;
import org.intellij.lang.regexp.psi.RegExpNamedGroupRef;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSRegexpHost implements RegExpLanguageHost {
  /**
   * Only getKnownCharacterClasses uses this; the Unicode property logic below uses the tables in
   * this class instead.
   */
  private final DefaultRegExpPropertiesProvider myPropertiesProvider = DefaultRegExpPropertiesProvider.getInstance();

  /**
   * Each entry is the short name, an optional description and any long-name aliases. Entries with
   * a null description are still valid names for isValidCategory and findProperty. They are left
   * out only of the top-level completion list.
   */
  private final Property[] myBinaryProperties = {
    new Property("ASCII", "ASCII"),
    new Property("AHex", "Hexadecimal digit or ASCII", "ASCII_Hex_Digit"),
    new Property("Alpha", "Alphabetic characters", "Alphabetic"),
    new Property("Any", null),
    new Property("Assigned", null),
    new Property("Bidi_C", null, "Bidi_Control"),
    new Property("Bidi_M", null, "Bidi_Mirrored"),
    new Property("CI", null, "Case_Ignorable"),
    new Property("Cased", null),
    new Property("CWCF", null, "Changes_When_Casefolded"),
    new Property("CWCM", null, "Changes_When_Casemapped"),
    new Property("CWL", null, "Changes_When_Lowercased"),
    new Property("CWKCF", null, "Changes_When_NFKC_Casefolded"),
    new Property("CWT", null, "Changes_When_Titlecased"),
    new Property("CWU", null, "Changes_When_Uppercased"),
    new Property("Dash", null),
    new Property("DI", null, "Default_Ignorable_Code_Point"),
    new Property("Dep", null, "Deprecated"),
    new Property("Dia", null, "Diacritic"),
    new Property("Emoji", null),
    new Property("Emoji_Component", null),
    new Property("Emoji_Modifier", null),
    new Property("Emoji_Modifier_Base", null),
    new Property("Emoji_Presentation", null),
    new Property("Ext", null, "Extender"),
    new Property("Gr_Base", null, "Grapheme_Base"),
    new Property("Gr_Ext", null, "Grapheme_Extend"),
    new Property("Hex", "Hexadecimal digit", "Hex_Digit"),
    new Property("IDSB", null, "IDS_Binary_Operator"),
    new Property("IDST", null, "IDS_Trinary_Operator"),
    new Property("IDC", null, "ID_Continue"),
    new Property("IDS", null, "ID_Start"),
    new Property("Ideo", null, "Ideographic"),
    new Property("Join_C", null, "Join_Control"),
    new Property("LOE", null, "Logical_Order_Exception"),
    new Property("Lower", "Lowercase Alphabetic", "Lowercase"),
    new Property("Math", "Math symbol"),
    new Property("NChar", null, "Noncharacter_Code_Point"),
    new Property("Pat_Syn", null, "Pattern_Syntax"),
    new Property("Pat_WS", null, "Pattern_White_Space"),
    new Property("QMark", null, "Quotation_Mark"),
    new Property("Radical", null),
    new Property("RI", null, "Regional_Indicator"),
    new Property("STerm", null, "Sentence_Terminal"),
    new Property("SD", null, "Soft_Dotted"),
    new Property("Term", null, "Terminal_Punctuation"),
    new Property("UIdeo", null, "Unified_Ideograph"),
    new Property("Upper", "Uppercase Alphabetic", "Uppercase"),
    new Property("VS", null, "Variation_Selector"),
    new Property("Whitespace", "Whitespace", "White_Space", "space", "WSpace"),
    new Property("XIDC", null, "XID_Continue"),
    new Property("XIDS", null, "XID_Start"),
  };

  /**
   * Unicode general category values. The same table answers both a bare \p{Lu} and a value after
   * General_Category= or gc=, matched by short name or alias.
   */
  private final Property[] myGeneralCategoryProperties = {
    new Property("L", "Letter", "Letter"),
    new Property("Lu", "Uppercase Letter", "Uppercase_Letter"),
    new Property("Ll", "Lowercase Letter", "Lowercase_Letter"),
    new Property("Lt", "Titlecase Letter", "Titlecase_Letter"),
    new Property("Lm", "Modifier Letter", "Modifier_Letter"),
    new Property("Lo", "Other Letter", "Other_Letter"),

    new Property("M", "Mark", "Mark", "Combining_Mark"),
    new Property("Mn", "Non-Spacing Mark", "Nonspacing_Mark"),
    new Property("Mc", "Spacing Combining Mark", "Spacing_Mark"),
    new Property("Me", "Enclosing Mark", "Enclosing_Mark"),

    new Property("N", "Number", "Number"),
    new Property("Nd", "Decimal Digit Number", "Decimal_Number", "digit"),
    new Property("Nl", "Letter Number", "Letter_Number"),
    new Property("No", "Other Number", "Other_Number"),

    new Property("S", "Symbol", "Symbol"),
    new Property("Sm", "Math Symbol", "Math_Symbol"),
    new Property("Sc", "Currency Symbol", "Currency_Symbol"),
    new Property("Sk", "Modifier Symbol", "Modifier_Symbol"),
    new Property("So", "Other Symbol", "Other_Symbol"),

    new Property("P", "Punctuation", "Punctuation", "punct"),
    new Property("Pc", "Connector Punctuation", "Connector_Punctuation"),
    new Property("Pd", "Dash Punctuation", "Dash_Punctuation"),
    new Property("Ps", "Open Punctuation", "Open_Punctuation"),
    new Property("Pe", "Close Punctuation", "Close_Punctuation"),
    new Property("Pi", "Initial Punctuation", "Initial_Punctuation"),
    new Property("Pf", "Final Punctuation", "Final_Punctuation"),
    new Property("Po", "Other Punctuation", "Other_Punctuation"),

    new Property("Z", "Separator", "Separator"),
    new Property("Zs", "Space Separator", "Space_Separator"),
    new Property("Zl", "Line Separator", "Line_Separator"),
    new Property("Zp", "Paragraph Separator", "Paragraph_Separator"),
    new Property("C", "Other", "Other"),
    new Property("Cc", "Control", "Control", "cntrl"),
    new Property("Cf", "Format", "Format"),
    new Property("Cs", "Surrogate", "Surrogate"),
    new Property("Co", "Private Use", "Private_Use"),
    new Property("Cn", "Unassigned", "Unassigned"),
  };

  /**
   * Each row is a {name, description} pair. Described binary properties come first, then every
   * general category.
   */
  private final String[][] myToplevelCompletionProperties;

  {
    // Keeps only described binary entries, such as "Alpha" or "Whitespace", so the list is not
    // crowded with terse ones. This block must come after both table fields, because instance
    // initializers run in textual order and the arrays would otherwise still be null.
    List<Property> interestingBinaryProperties = ContainerUtil.filter(myBinaryProperties, property -> property.description != null);
    myToplevelCompletionProperties =
      ArrayUtil.mergeArrays(toCompletionItems(interestingBinaryProperties.toArray(new Property[0])), toCompletionItems(myGeneralCategoryProperties));
  }

  /**
   * Immutable record of one property. The aliases array may be empty but is never null, because it
   * comes from varargs.
   */
  public static class Property {
    public final String name;
    public final String description;
    public final String[] aliases;

    public Property(@NotNull String name, @Nullable String description, String... aliases) {
      this.name = name;
      this.description = description;
      this.aliases = aliases;
    }
  }

  @Override
  public boolean characterNeedsEscaping(char c) {
    // Only '/' needs escaping here, since an unescaped slash would end a regex literal.
    return c == '/';
  }

  @Override
  public boolean supportsPerl5EmbeddedComments() {
    return false;
  }

  @Override
  public boolean supportsPossessiveQuantifiers() {
    return false;
  }

  @Override
  public boolean supportsPythonConditionalRefs() {
    return false;
  }

  @Override
  public boolean supportsNamedGroupSyntax(RegExpGroup group) {
    final DialectOptionHolder dialect = dialectOfHost(group);
    // ECMA4 is checked before the ES6 test, so an ECMA4 dialect accepts only the Python-style
    // (?P<name>...) form. A null dialect falls through to false.
    if (dialect != null && dialect.isECMA4) return group.getType() == RegExpGroup.Type.PYTHON_NAMED_GROUP;
    if (isES6Regexp(dialect)) return group.getType() == RegExpGroup.Type.NAMED_GROUP;
    return false;
  }

  @Override
  public boolean isValidGroupName(String name, @NotNull RegExpGroup group) {
    final DialectOptionHolder dialect = dialectOfHost(group);
    // Outside ES6 or TypeScript, the interface's default rule decides.
    if (!isES6Regexp(dialect)) return RegExpLanguageHost.super.isValidGroupName(name, group);

    // An empty name is rejected here, because codePointAt(0) below would throw on it.
    if (StringUtil.isEmpty(name)) return false;
    name = StringUtil.replaceUnicodeEscapeSequences(name);
    final int codePoint = name.codePointAt(0);
    if (!isGroupNameStart(codePoint)) return false;
    // Steps by code point, so a supplementary character stored as a surrogate pair (two chars) is
    // tested once as a whole.
    int index = Character.charCount(codePoint);
    while (index < name.length()) {
      final int cp = name.codePointAt(index);
      if (!isGroupNamePart(cp)) return false;
      index += Character.charCount(cp);
    }

    return true;
  }

  private static boolean isGroupNameStart(int codePoint) {
    // Unicode identifier-start rules plus '$' and '_', which Character.isUnicodeIdentifierStart
    // does not accept.
    return Character.isUnicodeIdentifierStart(codePoint) || codePoint == '$' ||  codePoint == '_';
  }

  private static boolean isGroupNamePart(int codePoint) {
    return Character.isUnicodeIdentifierPart(codePoint) || codePoint == '$' ||  codePoint == '_';
  }

  @Override
  public boolean supportsNamedGroupRefSyntax(RegExpNamedGroupRef ref) {
    final DialectOptionHolder dialect = dialectOfHost(ref);
    // Same dialect split as supportsNamedGroupSyntax: ECMA4 accepts only the Python-style
    // reference, and ES6 or TypeScript only the standard one.
    if (dialect != null && dialect.isECMA4) return ref.isPythonNamedGroupRef();
    if (isES6Regexp(dialect)) return ref.isNamedGroupRef();
    return false;
  }

  @NotNull
  @Override
  public EnumSet<RegExpGroup.Type> getSupportedNamedGroupTypes(RegExpElement context) {
    final DialectOptionHolder dialect = dialectOfHost(context);
    if (dialect != null && dialect.isECMA4) {
      //noinspection ConstantConditions
      return EnumSet.of(RegExpGroup.Type.PYTHON_NAMED_GROUP);
    }
    if (isES6Regexp(dialect)) {
      //noinspection ConstantConditions
      return EnumSet.of(RegExpGroup.Type.NAMED_GROUP);
    }

    // No dialect, or one that is neither ECMA4 nor ES6, gets no named-group forms.
    return EMPTY_NAMED_GROUP_TYPES;
  }

  @Override
  public boolean supportsExtendedHexCharacter(RegExpChar regExpChar) {
    //      <ExtendedHexCharacter>
    //        u { HexDigit }
    return isUnicodeRegexpLanguage(regExpChar) && regExpChar.getUnescapedText().charAt(1) == 'u';
  }

  @Override
  public Lookbehind supportsLookbehind(@NotNull RegExpGroup lookbehindGroup) {
    final DialectOptionHolder dialect = dialectOfHost(lookbehindGroup);
    // ECMA4 allows lookbehind whose alternatives may differ in length, ES6 and TypeScript allow
    // any lookbehind, and other dialects allow none.
    if (dialect != null && dialect.isECMA4) return Lookbehind.VARIABLE_LENGTH_ALTERNATION;
    if (isES6Regexp(dialect)) return Lookbehind.FULL;
    return Lookbehind.NOT_SUPPORTED;
  }

  private static boolean isES6Regexp(@Nullable DialectOptionHolder dialect) {
    // TypeScript counts as ES6 for every regex feature decision in this class.
    return dialect != null && (dialect.isECMA6 || dialect.isTypeScript);
  }

  @Override
  public boolean isValidCategory(@NotNull String category) {
    // Accepts a lone name that is a binary property or general category (short or alias, e.g. "Lu"
    // or "Alphabetic"), or one of the property names gc, General_Category, sc, Script, scx or
    // Script_Extensions.
    return findProperty(myBinaryProperties, category) != null ||
           findProperty(myGeneralCategoryProperties, category) != null ||
           isGeneralCategory(category) ||
           isScriptPropertyName(category);
  }

  @Override
  public boolean isValidPropertyValue(@NotNull String propertyName, @NotNull String value) {
    // For gc=Lu the value is looked up in the category table. Script values go through the
    // stricter Java script check. Any other property name with a value, such as a binary property,
    // is rejected.
    if (isGeneralCategory(propertyName)) return findProperty(myGeneralCategoryProperties, value) != null;
    if (isScriptPropertyName(propertyName)) return isValidUnicodeScript(value);

    return false;
  }

  @NotNull
  @Override
  public String[][] getAllPropertyValues(@NotNull String propertyName) {
    //        ScriptValue [lone]
    //        BinaryPropertyOfStringsValue [lone]
    //        ScriptPropertyName = ScriptValue
    //        ScriptPropertyName = ScriptExtensionValue
    //        LonePropertyName
    //        GeneralCategoryValue [lone]
    //        GeneralCategoryPropertyName = GeneralCategoryValue
    //        BinaryProperty
    if (isGeneralCategory(propertyName)) return toCompletionItems(myGeneralCategoryProperties);
    // Script names come from Java's UnicodeScript enum. They are lowercased, then each
    // '_'-separated word is capitalized, so OLD_ITALIC becomes "Old_Italic". The rows have no
    // description.
    if (isScriptPropertyName(propertyName)) {
      //todo add aliases
      final String[][] scripts = ContainerUtil.map2Array(Character.UnicodeScript.values(), String[].class, script -> new String[] {
        StringUtil.capitalizeWords(StringUtil.toLowerCase(script.name()), "_", true, true)
      });
      return scripts;
    }
    // Unknown property names have no value list.
    return EMPTY_COMPLETION_ITEMS_ARRAY;
  }

  @Override
  public boolean supportsPropertySyntax(@NotNull PsiElement context) {
    // Both are needed: the Unicode-flag regex language and an ES6 or TypeScript host dialect.
    return isUnicodeRegexpLanguage(context) && isES6Regexp(dialectOfHost(context));
  }

  @NotNull
  @Override
  public String[][] getAllKnownProperties() {
    return myToplevelCompletionProperties;
  }

  @Nullable
  @Override
  public String getPropertyDescription(@Nullable String name) {
    // General categories are searched first, so a name in both tables would get the category
    // description. A null name gives null, because findProperty returns null for it.
    final Property property = ObjectUtils.coalesce(findProperty(myGeneralCategoryProperties, name), findProperty(myBinaryProperties, name));
    return property != null ? property.description : null;
  }

  @NotNull
  @Override
  public String[][] getKnownCharacterClasses() {
    return myPropertiesProvider.getKnownCharacterClasses();
  }

  private static boolean isUnicodeRegexpLanguage(@NotNull PsiElement element) {
    // Compares the language of the regex's own file, not the host JavaScript file.
    return EcmaScriptUnicodeRegexpLanguage.INSTANCE.equals(element.getContainingFile().getLanguage());
  }

  @Nullable
  private static DialectOptionHolder dialectOfHost(@NotNull PsiElement element) {
    // getFileContext gives the element the regex is injected into. The dialect is read from that
    // element, and the result may be null.
    return DialectDetector.dialectOfElement(FileContextUtil.getFileContext(element.getContainingFile()));
  }

  private static boolean isValidUnicodeScript(@NotNull final String value) {
    // UnicodeScript.forName ignores case, so the casing rule is applied first: "latin" is rejected
    // and "Latin" accepted. An unknown name makes forName throw IllegalArgumentException, which is
    // turned into false.
    if (!isStrictlyCapitalizedWords(value)) return false;
    try {
      return Character.UnicodeScript.forName(value) != null;
    }
    catch (IllegalArgumentException ignore) {
      return false;
    }
  }

  private static boolean isStrictlyCapitalizedWords(@NotNull String value) {
    // A letter at the start or after a non-letter must be uppercase, and every other letter
    // lowercase. "Old_Italic" passes, while "OLD" fails at the 'L'. An empty string passes here
    // but is then rejected by forName.
    boolean isWordStart = true;
    for (char c : value.toCharArray()) {
      if (!Character.isLetter(c)) {
        isWordStart = true;
        continue;
      }
      if (Character.isUpperCase(c) != isWordStart) return false;
      isWordStart = false;
    }
    return true;
  }

  private static boolean isGeneralCategory(@NotNull String propertyName) {
    // Case-sensitive: "gc" matches but "GC" does not.
    return StringUtil.equals(propertyName, "General_Category") || StringUtil.equals(propertyName, "gc");
  }

  private static boolean isScriptPropertyName(@NotNull String propertyName) {
    return StringUtil.equals("Script", propertyName) || StringUtil.equals("sc", propertyName) ||
           StringUtil.equals("Script_Extensions", propertyName) || StringUtil.equals("scx", propertyName);
  }

  @NotNull
  private static String[][] toCompletionItems(Property[] properties) {
    // The description may be null, so completion rows can carry a null second element.
    final String[][] result =
      ContainerUtil.map2Array(properties, String[].class, (property) -> new String[]{property.name, property.description});
    return result;
  }

  @Nullable
  private static Property findProperty(final Property[] properties, @Nullable String name) {
    // Returns the first entry in array order whose name or any alias equals the given name
    // exactly.
    if (name == null) return null;
    for (Property property : properties) {
      if (StringUtil.equals(property.name, name)) return property;
      for (String alias : property.aliases) {
        if (StringUtil.equals(alias, name)) return property;
      }
    }
    return null;
  }
}
