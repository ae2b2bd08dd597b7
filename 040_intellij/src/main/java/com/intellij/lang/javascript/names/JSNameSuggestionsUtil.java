/*
 * Suggests identifier names for JavaScript and TypeScript elements, and file names that match
 * those elements. Expression-based suggestions start in processCandidates, which gathers raw names
 * from the expression's own form, its surrounding syntax and its inferred type. Each raw name is
 * then split into camel-case word suffixes, optionally prefixed, and made unique by
 * ensureUniqueVariableName, which uses findExistingInScopeAndUp to detect clashes. Place-based
 * suggestions take names from the declaration context (initializer, loop collection, destructuring
 * position, declared type, file name) and fall back to a default per entity kind. A second group
 * converts between element names and file names according to the code-style file-name setting, and
 * detects a style from the current file name when that setting is relaxed. NumericNameGenerator
 * turns zero-based positions into English ordinal or cardinal words for indexed and destructured
 * items.
 */
package com.intellij.lang.javascript.names;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.lang.LanguageNamesValidation;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSCallLikeExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSDestructuringArray;
import com.intellij.lang.javascript.psi.JSDestructuringElement;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSForInStatement;
import com.intellij.lang.javascript.psi.JSForStatement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSIndexedPropertyAccessExpression;
import com.intellij.lang.javascript.psi.JSInitializerOwner;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSParameterItem;
import com.intellij.lang.javascript.psi.JSParenthesizedExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.JSXmlLiteralExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptCastExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnum;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSGenericSignature;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.ImplicitJSVariableImpl;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.ResolveResultSink;
import com.intellij.lang.javascript.psi.resolve.SinkResolveProcessor;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSGenericTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSStringLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.lang.javascript.psi.types.primitives.JSBooleanType;
import com.intellij.lang.javascript.psi.types.primitives.JSIntType;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveFunctionType;
import com.intellij.lang.javascript.psi.types.primitives.JSStringType;
import com.intellij.lang.javascript.psi.types.primitives.JSUintType;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.refactoring.NamesValidator;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.codeStyle.NameUtil;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.QualifiedName;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.util.ObjectUtils;
import com.intellij.util.PathUtil;
import com.intellij.util.Processor;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;

import gnu.trove.THashSet;
import gnu.trove.TIntObjectHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds only static members, and every field is static final, so callers share no mutable state
 * and may call the methods in any order.
 */
public class JSNameSuggestionsUtil {
  /**
   * Within this class it is used only to warn when ensureUniqueVariableName gives up after its
   * attempt limit.
   */
  public static final Logger LOG = Logger.getInstance(JSNameSuggestionsUtil.class);
  /**
   * normalizeTypeName strips this from the end of names taken from types, so "ListImpl" becomes
   * "List".
   */
  @NonNls private static final String IMPL_SUFFIX = "Impl";
  /**
   * Added to a collection-derived name when no singular form can be produced, and to the name of a
   * for-each or indexed item in that case.
   */
  @NonNls private static final String ELEMENT_SUFFIX = "Element";
  /**
   * Added to the collection name when naming the variable of a for-in loop, so a collection named
   * "users" gives "usersKey".
   */
  @NonNls private static final String KEY_SUFFIX = "Key";

  /**
   * The project argument is ignored and the constant suffix is always returned.
   */
  @NotNull
  public static String getImplSuffix(Project project) {
    return IMPL_SUFFIX;
  }

  /**
   * Only the last dotted component is checked, so "ns.Foo" is judged as "Foo". The context's
   * language and project select the validator; a null context means the JavaScript language with
   * no project.
   */
  @Contract("null, _ -> false")
  private static boolean isIdentifier(@Nullable String name, @Nullable PsiElement context) {
    if (name == null) return false;
    name = QualifiedName.fromDottedString(name).getLastComponent();
    if (name == null) return false;
    Language language = context == null ? JavascriptLanguage.INSTANCE : context.getLanguage();
    Project project = context == null ? null : context.getProject();
    return LanguageNamesValidation.INSTANCE.forLanguage(language).isIdentifier(name, project);
  }

  /**
   * Maps an inferred type to one raw name, or to null so callers fall back to other candidates.
   * The type is first expanded and optimized. Null and any-typed results give null. Primitives get
   * one-letter names: int and uint "i", string "s", boolean "b", function "f". A string literal
   * type yields its own text when that text starts with an identifier character, and "s"
   * otherwise, including for an empty literal.
   */
  @Nullable
  private static String generateNameFromJSTypeOrNull(@Nullable JSType type, @NotNull PsiElement context) {
    type = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(type);
    if (type == null) return null;
    if (type instanceof JSAnyType) return null;
    if (type instanceof JSStringLiteralTypeImpl) {
      String literal = ((JSStringLiteralTypeImpl)type).getLiteral();
      return literal.length() > 0 && StringUtil.isJavaIdentifierStart(literal.charAt(0)) ? literal : "s";
    }
    if (type instanceof JSIntType || type instanceof JSUintType) return "i";
    if (type instanceof JSStringType) return "s";
    if (type instanceof JSBooleanType) return "b";
    if (type instanceof JSPrimitiveFunctionType) return "f";

    // The type text in code form is the general fallback. In dialects outside the JavaScript
    // family the text "Class" becomes "cls". Indexable types, and generics whose base is a named
    // type, are named by getNameForComplexType instead.
    String s = type.getTypeText(JSType.TypeTextFormat.CODE);
    if (!DialectDetector.isJavaScriptFamily(context) && "Class".equals(s)) return "cls";
    else if (JSTypeUtils.getIndexableComponentType(type) != null || type instanceof JSGenericTypeImpl && ((JSGenericTypeImpl)type).getType() instanceof JSNamedType) {
      return getNameForComplexType(type, context);
    }
    // Text that is not an identifier in its last dotted part gives null, which drops any type text
    // containing spaces or operators.
    return !StringUtil.isEmpty(s) && isIdentifier(s, context) ? s : null;
  }

  /**
   * Tries the iterable form first and then the generic form, because ObjectUtils.coalesce takes
   * the first non-null value. The chosen text must still pass isIdentifier, or the result is null.
   */
  @Nullable
  private static String getNameForComplexType(@NotNull JSType type, @NotNull PsiElement context) {
    String s = (String)ObjectUtils.coalesce(getNameFromIterableType(type), getNameFromGenericType(type));
    return !StringUtil.isEmpty(s) && isIdentifier(s, context) ? s : null;
  }

  /**
   * Names an indexable type by pluralizing its component type text, so a component typed "User"
   * gives "Users"; non-indexable types give null.
   */
  @Nullable
  private static String getNameFromIterableType(@NotNull JSType type) {
    JSType arrayComponentOrNull = JSTypeUtils.getIndexableComponentType(type);
    if (arrayComponentOrNull != null) {
      return StringUtil.pluralize(arrayComponentOrNull.getTypeText(JSType.TypeTextFormat.CODE));
    }
    return null;
  }

  /**
   * Applies only to a generic whose base is a named type. With exactly one named type argument,
   * the argument text is put before the base text, so Promise<User> gives "UserPromise". With two
   * or more arguments, or a non-named argument, only the base text is used, so Map<K, V> gives
   * "Map".
   */
  @Nullable
  private static String getNameFromGenericType(@NotNull JSType type) {
    JSGenericTypeImpl genericType = type instanceof JSGenericTypeImpl ? (JSGenericTypeImpl)type : null;
    if (genericType != null && genericType.getType() instanceof JSNamedType) {
      JSNamedType baseType = (JSNamedType)genericType.getType();
      final List<JSType> arguments = genericType.getArguments();
      String baseText = baseType.getTypeText(JSType.TypeTextFormat.CODE);
      if (arguments.size() == 1 && arguments.get(0) instanceof JSNamedType) {
        return arguments.get(0).getTypeText(JSType.TypeTextFormat.CODE) + baseText;
      }
      else {
        return baseText;
      }
    }
    return null;
  }


  /**
   * Returns only the first suggestion, or null when no candidate survives. It applies no prefix
   * and no existing names.
   */
  @Nullable
  public static String generateVariableNameFromExpression(@NotNull JSExpression mainOccurrence, @Nullable PsiElement scope) {
    return generateVariableNameFromExpression(mainOccurrence, scope, false);
  }

  /**
   * avoidItemsFromTypes stops an indexable expression type from being ranked ahead of the
   * name-based candidate.
   */
  @Nullable
  public static String generateVariableNameFromExpression(@NotNull JSExpression mainOccurrence,
                                                          @Nullable PsiElement scope,
                                                          boolean avoidItemsFromTypes) {
    List<String> names = generateVariableNamesFromExpression(mainOccurrence, scope, "", Collections.emptyList(),
                                                                  JSNamedEntityKind.Variable, avoidItemsFromTypes);
    return ContainerUtil.getFirstItem(names);
  }

  /**
   * Uses no prefix and the Variable kind. Because of that, argument-list parents contribute
   * parameter names, and the parameter rule that ranks the type first does not apply.
   */
  @NotNull
  public static List<String> generateVariableNamesFromExpression(@NotNull JSExpression mainOccurrence,
                                                                 @Nullable PsiElement scope,
                                                                 @NotNull Collection<String> existing) {
    return generateVariableNamesFromExpression(mainOccurrence, scope, "", existing, JSNamedEntityKind.Variable);
  }

  @NotNull
  public static List<String> generateVariableNamesFromExpression(@NotNull JSExpression mainOccurrence,
                                                                 @Nullable PsiElement scope,
                                                                 @NotNull String namePrefix,
                                                                 @NotNull Collection<String> existing,
                                                                 @NotNull JSNamedEntityKind entityKind) {
    return generateVariableNamesFromExpression(mainOccurrence, scope, namePrefix, existing, entityKind, false);
  }

  /**
   * Builds the ordered, de-duplicated suggestion list. processCandidates emits raw names through
   * the processor in priority order. Each raw name expands into word suffixes, which are then
   * prefixed and uniquified. The LinkedHashSet keeps first-seen order and removes names that
   * coincide after uniquifying.
   */
  @NotNull
  public static List<String> generateVariableNamesFromExpression(@NotNull JSExpression mainOccurrence,
                                                                 @Nullable PsiElement scope,
                                                                 @NotNull String namePrefix,
                                                                 @NotNull Collection<String> existing,
                                                                 @NotNull JSNamedEntityKind entityKind,
                                                                 boolean avoidItemsFromTypes) {
    Set<String> results = new LinkedHashSet<>();

    // The processor always returns true, so candidate generation never stops early, and empty
    // names are ignored. For an indexed access the name is singularized first, because the element
    // of "items" is better named "item".
    Processor<String> processor = s -> {
      if (StringUtil.isEmpty(s)) return true;

      for (String candidate : generateNamesFromQualifiedName(s, mainOccurrence instanceof JSIndexedPropertyAccessExpression)) {
        // A prefix ending in a letter or digit joins in camel case: "old" + "value" gives
        // "oldValue". A prefix ending in another character joins as is: "_" + "value" gives
        // "_value".
        if (namePrefix.length() > 0) {
          candidate = Character.isLetterOrDigit(namePrefix.charAt(namePrefix.length() - 1)) ? StringUtil.capitalize(candidate) : candidate;
          candidate = namePrefix + candidate;
        }

        // When scope is null and no scope search is skipped, ensureUniqueVariableName returns the
        // candidate unchanged, so existing is not consulted in that case.
        results.add(ensureUniqueVariableName(candidate, scope, existing, false));
      }

      return true;
    };

    processCandidates(mainOccurrence, processor, entityKind, avoidItemsFromTypes);

    // For a[n] with a non-negative integer literal index, ordinal names are added. The variants
    // that combine the ordinal with each earlier result are computed before the plain ordinal is
    // added, so the plain ordinal is never combined with itself. For items[2] with result "item",
    // the list ends as "item", "third", "thirdItem".
    if (mainOccurrence instanceof JSIndexedPropertyAccessExpression) {
      JSLiteralExpression literalExpression =
        (JSLiteralExpression)ObjectUtils
          .tryCast(((JSIndexedPropertyAccessExpression)mainOccurrence).getIndexExpression(), JSLiteralExpression.class);
      if (literalExpression != null && literalExpression.getExpressionKind(true).isInteger()) {
        Object value = literalExpression.getValue_2();

        if (value instanceof Number) {
          int intValue = ((Number)value).intValue();
          if (intValue >= 0) {
            List<String> ordinalVariants = generateOrdinalVariants(results, intValue);
            results.add(generateOrdinal(intValue));
            results.addAll(ordinalVariants);
          }
        }
      }
    }

    return new ArrayList<>(results);
  }

  /**
   * A name that is exactly "Impl" is kept, because stripping it would leave an empty name.
   */
  @Nullable
  @Contract("null -> null")
  private static String normalizeTypeName(@Nullable String typeName) {
    if (typeName == null) return null;
    if (typeName.endsWith(IMPL_SUFFIX) && typeName.length() > IMPL_SUFFIX.length()) {
      return typeName.substring(0, typeName.length() - IMPL_SUFFIX.length());
    }
    return typeName;
  }

  /**
   * Fallback names used when context yields nothing; kinds without a case of their own get "obj".
   * getEntityKind never returns Parameter or Accessor, so the default-name paths produce only the
   * Field, Enum, Interface, Class, Function and Variable defaults.
   */
  @NotNull
  private static String getDefaultVariableNameForEntityKind(@NotNull final JSNamedEntityKind entityKind) {
    switch (entityKind) {
      case Parameter:
        return "p";
      case Field:
        return "field";
      case Function:
        return "f";
      case Variable:
        return "x";
      case Class:
        return "Class";
      case Interface:
        return "Interface";
      case Enum:
        return "Enum";
      case Accessor:
        return "x";
      default:
        return "obj";
    }
  }

  /**
   * Produces names for a declared or inferred type. "Impl" is stripped first, and each word suffix
   * is uniquified against existing and scope, so a type "UserServiceImpl" gives "userService" and
   * "service". Returns an empty list when the type gives no name.
   */
  @NotNull
  public static List<String> generateVariableNamesFromType(@NotNull JSType type,
                                                           @NotNull PsiElement scope,
                                                           @NotNull Collection<String> existing) {
    String fromType = normalizeTypeName(generateNameFromJSTypeOrNull(type, scope));
    if (fromType == null) return ContainerUtil.emptyList();
    return ContainerUtil.map(generateNamesFromQualifiedName(fromType, false),
                             nameCandidate -> ensureUniqueVariableName(nameCandidate, scope, existing, false));
  }

  /**
   * Only indexable and generic types produce names here, and each word suffix is capitalized:
   * "UserPromise" gives "UserPromise" and "Promise". The fresh existing set stays empty, so only
   * the scope lookup can change a name.
   */
  @NotNull
  public static List<String> generateTypeNamesFromType(@Nullable JSType jsType, @NotNull PsiElement scope) {
    if (jsType == null) return ContainerUtil.emptyList();
    String forComplexType = getNameForComplexType(jsType, scope);
    if (forComplexType == null) return ContainerUtil.emptyList();
    HashSet<String> existing = new HashSet<>();
    return ContainerUtil.map(generateNamesFromQualifiedName(forComplexType, false),
                             s -> ensureUniqueVariableName(StringUtil.capitalize(s), scope, existing, false));
  }

  /**
   * Takes the first context-derived name, or the entity-kind default when the context gives none.
   */
  @NotNull
  private static String generateDefaultName(@Nullable PsiElement element) {
    String nameFromContext = ContainerUtil.getFirstItem(generateDefaultNamesFromContext(element));
    return nameFromContext != null ? nameFromContext : getDefaultVariableNameForEntityKind(getEntityKind(element));
  }

  /**
   * Returns all context-derived names, with the entity-kind default always appended last, so the
   * result is never empty.
   */
  @NotNull
  private static Collection<String> generateDefaultNames(@Nullable PsiElement element) {
    Collection<String> nameFromContext = new ArrayList<>(generateDefaultNamesFromContext(element));
    nameFromContext.add(getDefaultVariableNameForEntityKind(getEntityKind(element)));
    return nameFromContext;
  }

  /**
   * Offered for a variable declared in the var statement of a classic for loop.
   */
  private static final List<String> FOR_LOOP_VARS = Arrays.asList("i", "j", "k");

  /**
   * Suggests an item-variable name from a loop's or destructuring's collection. Names are
   * generated with no scope, so they are not uniquified here, and without letting the collection's
   * type take priority. Without forIn, the first name that unpluralizes wins, so "users" gives
   * "user"; element types named "int" or "uint" give "i". Otherwise the first name gets the Key
   * suffix for for-in loops and the Element suffix for other loops.
   */
  @Nullable
  @Contract("null, _ -> null")
  private static String evaluateCollectionItemName(@Nullable JSExpression collectionExpression, boolean forIn) {
    if (collectionExpression == null) {
      return null;
    }
    final List<String> names = generateVariableNamesFromExpression(collectionExpression, null, "", new ArrayList<>(),
                                                                   JSNamedEntityKind.Variable, true);

    if (!forIn) {
      for (String name : names) {
        String unpluralize = StringUtil.unpluralize(name);
        if (unpluralize != null) {
          if ("int".equals(unpluralize) || "uint".equals(unpluralize)) {
            return "i";
          }
          return unpluralize;
        }
      }
    }

    final String item = ContainerUtil.getFirstItem(names);
    return (item != null ? item + (forIn ? KEY_SUFFIX : ELEMENT_SUFFIX) : null);
  }

  /**
   * Collects context-based names in a fixed order. First come names from the variable's
   * initializer, then names from an enclosing loop's collection or the loop counters, then names
   * from the declared type, then a class name derived from the file name, and last destructuring
   * item names with their ordinal forms. A null element gives an empty list.
   */
  @NotNull
  private static Collection<String> generateDefaultNamesFromContext(@Nullable PsiElement element) {
    if (element == null) return ContainerUtil.emptyList();

    final List<String> variants = new SmartList<>();

    if (element instanceof JSVariable) {
      final JSExpression initializer = ((JSVariable)element).getInitializer();
      if (initializer != null) {
        variants.addAll(generateVariableNamesFromExpression(initializer, null, "", Collections.emptyList(), JSNamedEntityKind.Variable,
                                                                true));
      }
    }

    final PsiElement parent = element.getParent();
    if (parent instanceof JSForStatement) {
      // The element sits directly in a for statement and is followed by a parse error. In that
      // case, the expression statement that ends the for statement is treated as the collection
      // being iterated.
      if (element.getNextSibling() instanceof PsiErrorElement) {
        final PsiElement lastChild = parent.getLastChild();
        if (lastChild instanceof JSExpressionStatement) {
          final JSExpression expression = ((JSExpressionStatement)lastChild).getExpression();
          ContainerUtil.addIfNotNull(variants, evaluateCollectionItemName(expression, false));
        }
      }
    } else if (parent instanceof JSVarStatement) {
      final PsiElement forLoop = parent.getParent();
      if (forLoop instanceof JSForInStatement) {
        final JSForInStatement forIn = (JSForInStatement)forLoop;
        final JSExpression expression = forIn.getCollectionExpression();
        // A for-each loop names its item in the singular, while other for-in loops name the key
        // with the Key suffix.
        ContainerUtil.addIfNotNull(variants, evaluateCollectionItemName(expression, !forIn.isForEach()));
      } else if (forLoop instanceof JSForStatement) {
        variants.addAll(FOR_LOOP_VARS);
      }
    }

    if (element instanceof JSVariable) {
      final JSType type = ((JSVariable)element).getJSType();
      if (type != null) {
        List<String> names = generateVariableNamesFromType(type, element, ContainerUtil.emptyList());
        variants.addAll(names);
      }
    }


    // A class that is the only statement in its file is offered a name built from the file name.
    // For example, "user-service.js" gives "UserService", and the result is capitalized again
    // here.
    if (element instanceof JSClass && parent instanceof JSFile && ((JSFile)parent).getStatements().length == 1) {
      String elementName = fileNameToElementName((JSClass)element, ((JSFile)parent).getName());
      if (elementName != null) {
        variants.add(StringUtil.capitalize(elementName));
      }
    }

    // A variable inside an array destructuring pattern is offered the singular of the destructured
    // initializer, and ordinal names based on its position.
    if (parent instanceof JSDestructuringArray) {
      final PsiElement parentParent = parent.getParent();
      if (parentParent instanceof JSDestructuringElement) {
        final JSExpression initializer = ((JSDestructuringElement)parentParent).getInitializer();
        String itemName = evaluateCollectionItemName(initializer, false);
        if (itemName != null) {
          variants.add(itemName);
        }
      }

      // The element is located by identity among the pattern's elements. Ordinal variants are
      // computed before the plain ordinal is added, so the plain ordinal is never combined with
      // itself. The second element of [a, b] = points gives "point", "second" and "secondPoint".
      final JSInitializerOwner[] elements = ((JSDestructuringArray)parent).getElements();
      for (int i = 0; i < elements.length; i++) {
        JSInitializerOwner elem = elements[i];
        if (elem == element) {
          List<String> ordinalVariants = generateOrdinalVariants(variants, i);
          variants.add(generateOrdinal(i));
          variants.addAll(ordinalVariants);
          break;
        }
      }
    }


    return variants;
  }

  /**
   * Combines an ordinal with every collected name through the private generateOrdinal overload;
   * index must be non-negative, which both callers check.
   */
  @NotNull
  private static List<String> generateOrdinalVariants(Collection<String> variants, int index) {
    return ContainerUtil.map(variants, v -> generateOrdinal(index, v));
  }

  /**
   * evaluateProperContext picks the element whose context drives the naming, but uniqueness is
   * checked against the original place.
   */
  @NotNull
  public static String generateUniqueVariableNameAtPlace(@Nullable PsiElement place) {
    PsiElement context = evaluateProperContext(place);
    return ensureUniqueVariableName(generateDefaultName(context), place, new HashSet<>(), false);
  }

  /**
   * The set passed for existing names starts empty; each default name is checked against the scope
   * of place.
   */
  @NotNull
  public static List<String> generateVariableNamesAtPlace(@Nullable PsiElement place) {
    PsiElement context = evaluateProperContext(place);
    Set<String> names = new HashSet<>();
    return ContainerUtil.map(generateDefaultNames(context), n -> ensureUniqueVariableName(n, place, names, false));
  }

  /**
   * Unlike the single-argument overload, this one appends no entity-kind default, so the result
   * can be empty.
   */
  @NotNull
  public static Collection<String> generateVariableNamesAtPlace(@Nullable PsiElement place, @NotNull Set<String> existingNames) {
    PsiElement context = evaluateProperContext(place);
    return ContainerUtil.map(generateDefaultNamesFromContext(context), n -> ensureUniqueVariableName(n, place, existingNames, false));
  }

  /**
   * Same as the five-argument form with no subtree excluded from the clash search.
   */
  @NotNull
  public static String ensureUniqueVariableName(@NotNull String originalString,
                                                @Nullable PsiElement scope,
                                                @NotNull Collection<String> existing,
                                                boolean skipSearchInScope) {
    return ensureUniqueVariableName(originalString, scope, existing, skipSearchInScope, null);
  }

  /**
   * Returns originalString, or a numbered variant of it that clashes with nothing in existing and,
   * unless skipSearchInScope is set, with no name visible from scope. When scope is null and
   * skipSearchInScope is false, or when originalString is not a Java identifier, the string is
   * returned unchanged.
   */
  @NotNull
  public static String ensureUniqueVariableName(@NotNull String originalString,
                                                @Nullable PsiElement scope,
                                                @NotNull Collection<String> existing,
                                                boolean skipSearchInScope,
                                                @Nullable PsiElement scopeToSkip) {
    String currentVariant = originalString;

    // scope can be null here only when skipSearchInScope is true, and the loop condition
    // dereferences scope only when skipSearchInScope is false.
    if (skipSearchInScope || scope != null) {
      if (StringUtil.isJavaIdentifier(originalString)) {
        // let's limit the maximal number of attempts to have a predefined complexity order
        int maxAttempts = 100;
        int cnt = 0;

        String originalStringWithoutTrailingNumbers = null;

        // Names in existing are always skipped, with no attempt limit. The scope lookup and
        // identifier check run only while fewer than 100 attempts are used. They are also skipped
        // when the candidate equals the scope element's own text.
        while (existing.contains(currentVariant) || (!skipSearchInScope && !currentVariant.equals(scope.getText()) &&
               (cnt < maxAttempts &&
                (findExistingInScopeAndUp(currentVariant, scope, scopeToSkip) != null || !isIdentifier(currentVariant, scope))))) {
          cnt++;
          // On the first clash, trailing digits are stripped once. Suppose "item2" clashes: the
          // stem "item" is tried next. If "item" also clashes, the loop tries "item1", "item2",
          // "item3" and so on.
          if (originalStringWithoutTrailingNumbers == null) {
            originalStringWithoutTrailingNumbers = originalString;
            int i = originalStringWithoutTrailingNumbers.length() - 1;
            int startedPos = i;
            while (i >= 0 && Character.isDigit(originalStringWithoutTrailingNumbers.charAt(i))) {
              i--;
            }
            if (i >= 0 && startedPos != i) {
              originalStringWithoutTrailingNumbers = originalStringWithoutTrailingNumbers.substring(0, i + 1);
              currentVariant = originalStringWithoutTrailingNumbers;
              // Undoing the increment lets the bare stem be tried without using up an attempt
              // number, so numbering still starts at 1.
              cnt--;
              continue;
            }
          }
          // A name without trailing digits simply gets the counter appended, so a clashing "x"
          // becomes "x1".
          currentVariant = originalStringWithoutTrailingNumbers + cnt;
        }


        // Reaching the limit means the last variant is returned even though it may still clash in
        // scope.
        if (cnt >= maxAttempts) {
          LOG.warn(String.format("Could not generate a unique name after %s attempts. Returning '%s'", maxAttempts, currentVariant));
        }
      }
    }
    return currentVariant;
  }

  /**
   * Emits raw candidates through the processor in priority order. Parentheses and TypeScript casts
   * are unwrapped recursively, so (foo) and foo as Bar are named like foo. The method first takes
   * a default name from the expression's own form. Next it adds names from the parent context,
   * then the name of an enclosing named initializer owner. Finally it orders the type-based name
   * and the default name.
   */
  private static void processCandidates(@NotNull JSExpression mainOccurrence,
                                        @NotNull Processor<? super String> processor,
                                        @NotNull JSNamedEntityKind entityKind,
                                        boolean avoidItemsFromTypes) {
    if (mainOccurrence instanceof JSParenthesizedExpression) {
      JSExpression expression = ((JSParenthesizedExpression)mainOccurrence).getInnerExpression();
      if (expression != null) {
        processCandidates(expression, processor, entityKind, avoidItemsFromTypes);
      }
      return;
    }

    if (mainOccurrence instanceof TypeScriptCastExpression) {
      JSExpression expression = ((TypeScriptCastExpression)mainOccurrence).getExpression();
      if (expression != null) {
        processCandidates(expression, processor, entityKind, avoidItemsFromTypes);
      }
      return;
    }

    // Remembers every name already emitted in this call, so addName forwards each name to the
    // processor at most once.
    Set<String> reported = new THashSet<>();
    String someDefaultName = null;
    // When naming a parameter, the type-based name goes before the expression-based default.
    boolean typeHasHigherPriorityThanName = entityKind == JSNamedEntityKind.Parameter;

    final JSType expressionType = JSResolveUtil.getExpressionJSType(mainOccurrence);

    if (mainOccurrence instanceof JSXmlLiteralExpression) {
      someDefaultName = mainOccurrence.getName();
    }

    // For calls and new expressions, the type-based name goes first only when the call's type is
    // known and is not indexable. The callee-derived name becomes the default.
    if (mainOccurrence instanceof JSCallLikeExpression) {
      typeHasHigherPriorityThanName = expressionType != null && !JSTypeUtils.isIndexableType(expressionType);

      JSCallLikeExpression callExpression = (JSCallLikeExpression)mainOccurrence;
      someDefaultName = suggestNameForCallLike(callExpression.getMethodExpression(),
                                                    callExpression.getArguments(),
                                                    callExpression instanceof JSNewExpression,
                                                    processor,
                                                    reported);
    }
    else if (mainOccurrence instanceof JSReferenceExpression) {
      JSReferenceExpression refExpr = (JSReferenceExpression)mainOccurrence;
      // The default is the last name in the reference, ignoring .bind, with any configured field
      // or property prefix removed.
      someDefaultName = trimPrefix(refExpr, getLastMeaningfulName(refExpr));

      // A bare reference used as a whole statement emits its own name right away, ahead of every
      // context name.
      if (refExpr.getParent() instanceof JSExpressionStatement) {
        addName(someDefaultName, processor, reported);
        someDefaultName = null;
      }
    }
    else if (mainOccurrence instanceof JSFunctionExpression) {
      final PsiElement ownNameId = ((JSFunctionExpression)mainOccurrence).getOwnNameIdentifier();
      if (ownNameId != null) someDefaultName = ownNameId.getText();
    }
    else if (mainOccurrence instanceof JSIndexedPropertyAccessExpression) {
      // An indexed access is named after the singular of the array expression's names, so users[i]
      // gives "user". A name with no singular gets the Element suffix.
      final JSExpression arrayExpr = ((JSIndexedPropertyAccessExpression)mainOccurrence).getQualifier_2();
      if (arrayExpr != null) {
        for (String name : generateVariableNamesFromExpression(arrayExpr, null, "", new ArrayList<>(), JSNamedEntityKind.Variable,
                                                               avoidItemsFromTypes)) {
          String unpluralize = StringUtil.unpluralize(name);
          if (unpluralize == null) unpluralize = name + ELEMENT_SUFFIX;
          addName(unpluralize, processor, reported);
        }
      }
    }

    PsiElement parent = mainOccurrence.getParent();
    // An argument is offered the names of the parameters it is passed to. This is skipped when a
    // parameter itself is being named.
    if (parent instanceof JSArgumentList && entityKind != JSNamedEntityKind.Parameter) {
      JSResolveUtil.processParametersForUsedArgument(mainOccurrence, (JSArgumentList)parent, jsParameter -> {
        addName(jsParameter.getName(), processor, reported);
        return true;
      });
    }
    else if (parent instanceof JSAssignmentExpression) {
      JSExpression lOperand = ((JSAssignmentExpression)parent).getLOperand();
      if (lOperand instanceof JSDefinitionExpression) {
        JSExpression expression = ((JSDefinitionExpression)lOperand).getExpression();
        if (expression instanceof JSReferenceExpression) {
          JSReferenceExpression referenceExpression = (JSReferenceExpression)expression;
          PsiElement resolve = referenceExpression.resolve();
          if (resolve instanceof JSFunction) {
            // When the assigned reference resolves to a function that has a set-accessor
            // parameter, that parameter's name is offered, unless it is "value". The reference's
            // own name is offered after it.
            JSParameterItem parameter = JSResolveUtil.getParameterFromSetAccessor((JSFunction)resolve);
            if (parameter != null) {
              final String name = parameter.getName();
              if (name != null && !"value".equals(name)) addName(name, processor, reported);
            }
          }

          String referencedName = referenceExpression.getReferenceName();
          addName(referencedName, processor, reported);
        }
      }
      // The right operand of an assignment is also offered every name derived from the left
      // operand.
      if (lOperand != null && mainOccurrence == ((JSAssignmentExpression)parent).getROperand()) {
        for (String name : generateVariableNamesFromExpression(lOperand, null, "", new ArrayList<>(), JSNamedEntityKind.Variable,
                                                               avoidItemsFromTypes)) {
          addName(name, processor, reported);
        }
      }
    }
    else if (parent instanceof JSProperty) {
      final JSProperty property = (JSProperty)parent;
      final String name = property.getName();
      if (isIdentifier(name, mainOccurrence)) addName(name, processor, reported);
    }
    else if (JSPsiImplUtils.isEmbeddedExpressionContent(parent)) {
      XmlAttribute attribute = (XmlAttribute)PsiTreeUtil.getParentOfType(parent, XmlAttribute.class, false, JSSourceElement.class);
      if (attribute != null) {
        addName(attribute.getName(), processor, reported);
      }
    }

    // The name of a declaring parent, such as a variable whose initializer this is, is offered
    // only when its entity kind differs from the kind being generated.
    if (parent instanceof JSInitializerOwner && parent instanceof JSNamedElement && getEntityKind(parent) != entityKind) {
      addName(((JSNamedElement)parent).getName(), processor, reported);
    }

    // An indexable type takes priority over the default name unless avoidItemsFromTypes is set, so
    // an array-typed call can be named from its type.
    if (!avoidItemsFromTypes && expressionType != null && JSTypeUtils.isIndexableType(expressionType)) typeHasHigherPriorityThanName = true;
    final String typeString = normalizeTypeName(generateNameFromJSTypeOrNull(expressionType, mainOccurrence));
    if (typeHasHigherPriorityThanName) {
      addName(typeString, processor, reported);
      addName(someDefaultName, processor, reported);
    }
    else {
      addName(someDefaultName, processor, reported);
      addName(typeString, processor, reported);
    }
  }

  /**
   * Emits names derived from a callee and returns a default name, which stays null for new
   * expressions and when a property name can be derived from the callee name. A new expression
   * emits the referenced name directly. When a generic signature is present, it emits the
   * pluralized element type, or the pluralized whole type text when no signature can be extracted.
   */
  @Nullable
  private static String suggestNameForCallLike(@Nullable JSExpression methodExpression,
                                               @NotNull JSExpression[] arguments,
                                               boolean isNewExpression,
                                               @NotNull Processor<? super String> processor,
                                               @NotNull Set<? super String> reported) {
    String defaultValue = null;
    if (methodExpression instanceof JSReferenceExpression) {
      String referencedName = getLastMeaningfulName((JSReferenceExpression)methodExpression);

      if (isNewExpression) {
        ASTNode node = methodExpression.getNode().findChildByType(JSElementTypes.GENERIC_SIGNATURE);
        if (node != null) {
          JSReferenceExpression typeReference = ((JSGenericSignature)node.getPsi()).getTypeReference();
          if (typeReference != null) {
            final String typeText = typeReference.getText();
            final JSResolveUtil.GenericSignature signature = JSResolveUtil.extractGenericSignature(typeText);
            referencedName = StringUtil.pluralize(signature == null ? typeText : signature.elementType);
          }
        }
        addName(referencedName, processor, reported);
      } else {
        // If JSDocumentationUtils derives a property name from the callee name, that name is
        // emitted and no default is returned. Otherwise the callee name becomes the default.
        String propertyName = referencedName != null ? JSDocumentationUtils.getPropertyName(referencedName) : null;
        if (propertyName == null) {
          defaultValue = referencedName;
          // For calls named $, get, set or require whose first argument is a string literal, the
          // leading run of identifier characters in that string is emitted. One leading
          // non-identifier-start character is skipped first. So $("#menu") gives "$menu" and
          // require("lodash") gives "lodash".
          if (("$".equals(referencedName) || "get".equals(referencedName) || "set".equals(referencedName) || "require".equals(referencedName)) &&
              arguments.length > 0) {
            if (arguments[0] instanceof JSLiteralExpression) {
              final String value = ((JSLiteralExpression)arguments[0]).getStringValue();
              if (value != null) {
                int start = 0;
                if (value.length() > 0 && !Character.isJavaIdentifierStart(value.charAt(0))) start++;
                int index;
                for (index = start; index < value.length(); index++) {
                  if (!Character.isJavaIdentifierPart(value.charAt(index))) break;
                }
                // No name is emitted when the run is empty, as for a string that starts with two
                // punctuation characters.
                if (index > start) {
                  String name = value.substring(start, index);
                  if ("$".equals(referencedName)) name = "$" + name;
                  addName(name, processor, reported);
                }
              }
            }
          }
        } else {
          addName(propertyName, processor, reported);
        }
      }
    }
    return defaultValue;
  }

  /**
   * Null names are skipped, and names already in reported are not forwarded again. The processor's
   * boolean result is ignored.
   */
  private static void addName(@Nullable String name, @NotNull Processor<? super String> processor, @NotNull Set<? super String> reported) {
    if (name != null && reported.add(name)) {
      processor.process(name);
    }
  }

  /**
   * Checks field first, then TypeScript enum, then class (split into interface and class), then
   * function. Everything else, including null, counts as a Variable.
   */
  @NotNull
  private static JSNamedEntityKind getEntityKind(@Nullable PsiElement context) {
    return context instanceof JSField
           ? JSNamedEntityKind.Field
           : context instanceof TypeScriptEnum
             ? JSNamedEntityKind.Enum
             : context instanceof JSClass
               ? ((JSClass)context).isInterface() ? JSNamedEntityKind.Interface : JSNamedEntityKind.Class
               : context instanceof JSFunction ? JSNamedEntityKind.Function : JSNamedEntityKind.Variable;
  }

  /**
   * Moves up from whitespace or a leaf token to the enclosing element, and further up past a
   * reference expression. This way naming is driven by the declaration or expression that contains
   * the place.
   */
  @Nullable
  @Contract("null -> null; !null -> !null")
  private static PsiElement evaluateProperContext(@Nullable PsiElement place) {
    PsiElement context = place;
    if (context instanceof PsiWhiteSpace) {
      context = context.getParent();
    }
    if (context instanceof LeafPsiElement) {
      context = context.getParent();
    }

    if (context instanceof JSReferenceExpression) {
      context = context.getParent();
    }
    return context;
  }

  /**
   * Drops every character other than a letter, digit or $, and upper-cases the next kept
   * character. A leading "_" is added when the first kept character cannot start an identifier.
   * "my-value" gives "myValue", and "2d-point" gives "_2dPoint".
   */
  @NotNull
  private static String sanitizeJavaScriptIdentifier(@NotNull String name) {
    final StringBuilder result = new StringBuilder();
    boolean capitalize = false;
    for (int i = 0; i < name.length(); i++) {
      char ch = name.charAt(i);
      if (!Character.isLetterOrDigit(ch) && ch != '$') {
        capitalize = true;
      }
      else {
        if (result.length() == 0 && !Character.isJavaIdentifierStart(ch) && ch != '$') {
          result.append("_");
        }
        result.append(capitalize ? Character.toUpperCase(ch) : ch);
        capitalize = false;
      }
    }
    return result.toString();
  }

  /**
   * Walks left past .bind, so handler.bind gives "handler" and a.b.bind gives "b". A bare "bind"
   * is returned as is. If the qualifier before .bind is not a reference, the result is null.
   */
  @Nullable
  private static String getLastMeaningfulName(@NotNull JSReferenceExpression referenceExpression) {
    JSExpression qualifier;
    while (referenceExpression != null) {
      final String name = referenceExpression.getReferenceName();
      qualifier = referenceExpression.getQualifier_2();
      if (!"bind".equals(name) || qualifier == null) return name;
      referenceExpression = ObjectUtils.tryCast(qualifier, JSReferenceExpression.class);
    }
    return null;
  }

  /**
   * Turns a possibly dotted name into camel-case suffix candidates. Only the last dotted component
   * is used; it is sanitized and optionally singularized. For each word, that word is lower-cased
   * and the rest of the name is appended. So "getUserName" gives "userName" and "name". Candidates
   * that are not Java identifiers are dropped.
   */
  @NotNull
  private static List<String> generateNamesFromQualifiedName(@NotNull String s, boolean removePlural) {
    final List<String> results = new ArrayList<>();
    s = QualifiedName.fromDottedString(s).getLastComponent();
    assert s != null;
    s = sanitizeJavaScriptIdentifier(s);
    if (removePlural) {
      String singular = StringUtil.unpluralize(s);
      if (singular != null) s = singular;
    }
    for (String namePart : NameUtil.nameToWords(s)) {
      // Accessor and factory verbs are never used as the start of a candidate, though they remain
      // inside longer suffixes.
      if ("get".equals(namePart) || "set".equals(namePart) || "is".equals(namePart) || "create".equals(namePart)) continue;
      // indexOf finds the first occurrence of the word, so a word that appears twice starts its
      // suffix at the earlier position.
      String name = StringUtil.toLowerCase(namePart) + s.substring(s.indexOf(namePart) + namePart.length());
      if (StringUtil.isJavaIdentifier(name)) {
        results.add(name);
      }
    }

    return results;
  }

  /**
   * Finds an element named name that would clash with a new declaration in scope, or returns null.
   * The method first visits scope's subtree for classes, variables and function declarations with
   * that name. If none is found, it resolves the name upward from scope. Any element inside
   * scopeToSkip is ignored.
   */
  @Nullable
  public static JSNamedElement findExistingInScopeAndUp(@NotNull final String name,
                                                        @NotNull final PsiElement scope,
                                                        @Nullable final PsiElement scopeToSkip) {
    final Ref<JSNamedElement> existing = new Ref<>();
    final Ref<JSReferenceExpression> existingRef = new Ref<>();
    scope.accept(new JSElementVisitor() {
      @Override
      public void visitJSFile(JSFile file) {
        // Descent stops as soon as a declaration is found, which keeps the walk short on large
        // scopes.
        if (existing.isNull()) {
          file.acceptChildren(this);
        }
      }

      @Override
      public void visitJSEmbeddedContent(JSEmbeddedContent embeddedContent) {
        if (existing.isNull()) {
          embeddedContent.acceptChildren(this);
        }
      }

      @Override
      public void visitJSElement(JSElement node) {
        if (existing.isNull()) {
          node.acceptChildren(this);
        }
      }

      // A class is matched by its name, but its members are not visited.
      @Override
      public void visitJSClass(JSClass aClass) {
        if (name.equals(aClass.getName())) setExistingIfNotSkipped(aClass, existing);
      }

      @Override
      public void visitJSVariable(JSVariable node) {
        if (name.equals(node.getName())) setExistingIfNotSkipped(node, existing);
        super.visitJSVariable(node);
      }

      private <T extends JSElement> void setExistingIfNotSkipped(T node, Ref<T> existingRef) {
        if (scopeToSkip == null || !PsiTreeUtil.isAncestor(scopeToSkip, node, true)) {
          existingRef.set(node);
        }
      }

      // Unqualified references with the name are recorded separately, outside type-only positions.
      // They only matter if no declaration is found, and then they still mark the name as taken.
      @Override
      public void visitJSReferenceExpression(JSReferenceExpression node) {
        if (JSResolveUtil.isExprInStrictTypeContext(node)) return;

        if (name.equals(node.getReferenceName()) && node.getQualifier_2() == null) setExistingIfNotSkipped(node, existingRef);
        super.visitJSReferenceExpression(node);
      }

      @Override
      public void visitJSFunctionDeclaration(JSFunction node) {
        if (name.equals(node.getName())) setExistingIfNotSkipped(node, existing);

        // Nested function declarations are matched by name, but their bodies are visited only when
        // the function is scope itself.
        if (node == scope) { //process only function declaration on the top level
          super.visitJSFunctionDeclaration(node);
        }
      }
    });

    // Upward resolution accepts a named, non-class element with exactly the searched name that is
    // outside scopeToSkip and not excluded by skipElement.
    if (existing.isNull()) {
      SinkResolveProcessor<ResolveResultSink> processor = new SinkResolveProcessor<>(name, new ResolveResultSink(null, name));
      JSResolveUtil.treeWalkUp(processor, scope, null, scope);
      PsiElement resolved = ContainerUtil.getFirstItem(JSResolveResult.toElements(processor.getResultsAsResolveResults()));
      if (resolved instanceof JSNamedElement &&
          !(resolved instanceof JSClass) &&
          StringUtil.equals(name, ((JSNamedElement)resolved).getName()) &&
          !PsiTreeUtil.isAncestor(scopeToSkip, resolved, true) &&
          !skipElement(resolved)) {
        existing.set(((JSNamedElement)resolved));
      }

      // A placeholder implicit variable reports a clash for a name that is used but not declared
      // in scope.
      if (existing.isNull() && !existingRef.isNull()) {
        existing.set(new ImplicitJSVariableImpl(name, (JSType)null, scope));
      }
    }


    final JSNamedElement element = existing.get();
    // Scope itself is not treated as a clash, so an element does not block its own name.
    return element == scope ? null : element;
  }

  /**
   * Excludes only a variable called "name" whose declaration scope is a TypeScript definition
   * file.
   */
  private static boolean skipElement(PsiElement resolved) {
    final JSVariable variable = ObjectUtils.tryCast(resolved, JSVariable.class);

    if (variable == null) return false;
    if (!"name".equals(variable.getName())) return false;

    PsiElement scope = variable.getDeclarationScope();

    return scope instanceof JSFile && TypeScriptUtil.isDefinitionFile((PsiFile)scope);
  }

  /**
   * Returns true when there is no name, file or virtual file to compare. In relaxed style the file
   * name is compared loosely. Otherwise the name suggested for the element must equal the file
   * name without its extension.
   */
  public static boolean matchesFileNameByCodeStyle(@NotNull JSNamedElement namedElement) {
    String elementName = namedElement.getName();
    if (elementName == null) return true;
    PsiFile file = namedElement.getContainingFile();
    if (file == null) return true;
    VirtualFile virtualFile = file.getVirtualFile();
    if (virtualFile == null) return true;

    final JSCodeStyleSettings codeStyleSettings = JSCodeStyleSettings.getSettings(file);
    final JSCodeStyleSettings.JSFileNameStyle fileNameStyle = codeStyleSettings.FILE_NAME_STYLE;
    if (fileNameStyle == JSCodeStyleSettings.JSFileNameStyle.RELAXED) {
      return matchesFileNameRelaxed(elementName, virtualFile);
    }

    String suggestedName = suggestFileNameWithoutExtension(elementName, file);
    return suggestedName != null && suggestedName.equals(virtualFile.getNameWithoutExtension());
  }

  public static boolean matchesFileNameRelaxed(@NotNull JSNamedElement namedElement) {
    String elementName = namedElement.getName();
    PsiFile file = namedElement.getContainingFile();
    if (file == null) return true;
    VirtualFile virtualFile = file.getVirtualFile();
    if (virtualFile == null) return true;

    return matchesFileNameRelaxed(elementName, virtualFile);
  }

  /**
   * Removes characters that cannot appear in an identifier at their position, then compares
   * ignoring case. So "my-widget.js" matches an element named "MyWidget". A null element name
   * never matches.
   */
  private static boolean matchesFileNameRelaxed(String elementName, VirtualFile virtualFile) {
    String fileName = virtualFile.getNameWithoutExtension();
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < fileName.length(); i++) {
      char c = fileName.charAt(i);
      if (i == 0 && !StringUtil.isJavaIdentifierStart(c)) continue;
      if (i != 0 && !StringUtil.isJavaIdentifierPart(c)) continue;
      b.append(c);
    }
    return b.toString().equalsIgnoreCase(elementName);
  }

  /**
   * Returns null unless the element sits in a real file that has an extension. Registered
   * suggesters are asked first, and the first non-null answer wins. Otherwise a style-based name
   * without an extension is returned.
   */
  @Nullable
  public static String fileNameFromElementName(@NotNull JSNamedElement existingElement, @NotNull String newElementName) {
    PsiFile file = existingElement.getContainingFile();
    if (file == null) return null;

    VirtualFile virtualFile = file.getVirtualFile();
    if (virtualFile == null) return null;

    String fileExtension = virtualFile.getExtension();
    if (fileExtension == null) return null;

    for (JSNamesSuggester suggester : JSNamesSuggester.EP_NAME.getExtensions()) {
      String fileName = suggester.suggestFileName(existingElement, newElementName);
      if (fileName != null) return fileName;
    }

    return suggestFileNameWithoutExtension(newElementName, file);
  }

  /**
   * For an element "MyWidgetView", the styles give: camel case "myWidgetView", Pascal case
   * "MyWidgetView", snake case "my_widget_view", lisp case "my-widget-view", and mixed
   * "my-widget.view". Relaxed style is first replaced by a style detected from the current file
   * name. Any result that is not a valid file name becomes null.
   */
  @Nullable
  private static String suggestFileNameWithoutExtension(@NotNull String newElementName, @NotNull PsiFile file) {
    final JSCodeStyleSettings codeStyleSettings = JSCodeStyleSettings.getSettings(file);
    JSCodeStyleSettings.JSFileNameStyle fileNameStyle = codeStyleSettings.FILE_NAME_STYLE;

    if (fileNameStyle == JSCodeStyleSettings.JSFileNameStyle.RELAXED) {
      fileNameStyle = tryDetectNamingStyle(file);
    }

    if (fileNameStyle == JSCodeStyleSettings.JSFileNameStyle.CAMEL_CASE) {
      return validateFileName(StringUtil.decapitalize(newElementName));
    }
    if (fileNameStyle == JSCodeStyleSettings.JSFileNameStyle.PASCAL_CASE) {
      return validateFileName(StringUtil.capitalize(newElementName));
    }

    boolean isSnake = fileNameStyle == JSCodeStyleSettings.JSFileNameStyle.SNAKE_CASE;
    boolean isLisp = fileNameStyle == JSCodeStyleSettings.JSFileNameStyle.LISP_CASE;
    boolean isMixed = fileNameStyle == JSCodeStyleSettings.JSFileNameStyle.MIXED;
    if (isSnake || isLisp || isMixed) {
      String[] parts = newElementName.split(SPLIT_BY_CAMEL_CASE_REGEX);
      if (isSnake || isLisp) return validateFileName(StringUtil.join(parts, part -> StringUtil.toLowerCase(part), isSnake ? "_" : "-"));

      // A single-part name in mixed style is simply lower-cased, so "widget" stays "widget".
      if (parts.length == 1) {
        return validateFileName(StringUtil.toLowerCase(parts[0]));
      }

      String[] allPartsSaveTheLast = Arrays.copyOf(parts, parts.length - 1);
      return validateFileName(StringUtil.join(allPartsSaveTheLast, part -> StringUtil.toLowerCase(part), "-") + "." +
                        StringUtil.toLowerCase(parts[parts.length - 1]));
    }
    // Styles not handled above, including relaxed when detection fails, keep the name and only
    // match the current file name's first-letter case.
    return validateFileName(capitalizeByConvention(file, newElementName));
  }

  /**
   * Zero-width split before each upper-case letter except at the start. So "HTMLParser" splits
   * into "H", "T", "M", "L", "Parser".
   */
  public static final String SPLIT_BY_CAMEL_CASE_REGEX = "(?<!^)(?=[A-Z])";

  /**
   * Returns null for names that PathUtil rejects as file names.
   */
  @Nullable
  @Contract("null -> null")
  private static String validateFileName(@Nullable String name) {
    if (name == null) return null;
    return PathUtil.isValidFileName(name) ? name : null;
  }

  /**
   * Guesses the style from the full file name, extension included. A capital first letter means
   * Pascal case. Two or more underscores mean snake case, and a single underscore means snake case
   * unless only digits follow it, so "my_widget.js" is snake and "widget_2.js" is camel. An
   * underscore at the very start is ignored here.
   */
  @NotNull
  private static JSCodeStyleSettings.JSFileNameStyle tryDetectNamingStyle(@NotNull PsiFile file) {
    String name = file.getName();
    if (StringUtil.isCapitalized(name)) return JSCodeStyleSettings.JSFileNameStyle.PASCAL_CASE;
    int underscore = name.indexOf('_');
    if (underscore > 0) {
      int lastUnderscore = name.lastIndexOf('_');
      if (underscore != lastUnderscore) return JSCodeStyleSettings.JSFileNameStyle.SNAKE_CASE;

      String lastPart = name.substring(lastUnderscore+1);

      final int ext = lastPart.lastIndexOf('.');

      if (ext >= 0) {
        lastPart = lastPart.substring(0, ext);
      }
      for(int i = 0; i < lastPart.length(); ++i) {
        final char c = lastPart.charAt(i);

        if (!Character.isDigit(c)) {
          return JSCodeStyleSettings.JSFileNameStyle.SNAKE_CASE;
        }
      }

      return JSCodeStyleSettings.JSFileNameStyle.CAMEL_CASE;
    }
    else if (name.indexOf('-') > 0) {
      final int lastDot = name.lastIndexOf('.');
      if (lastDot > 0 && name.substring(0,lastDot-1).indexOf('.') > 0) {
        return JSCodeStyleSettings.JSFileNameStyle.MIXED;
      }
      return JSCodeStyleSettings.JSFileNameStyle.LISP_CASE;
    }

    // No recognizable pattern, so the caller applies the element's own capitalization.
    return JSCodeStyleSettings.JSFileNameStyle.RELAXED;
  }

  /**
   * Builds an element name from a file name. Non-word runs split the name, each part is
   * capitalized, and the parts are joined. The first letter then follows the element's current
   * name, so "my-widget.js" gives "MyWidget" or "myWidget". Returns null when the language
   * validator rejects the result.
   */
  @Nullable
  public static String fileNameToElementName(@NotNull JSNamedElement namedElement, @NotNull String newFileName) {
    List<String> words = ContainerUtil.map(FileUtilRt.getNameWithoutExtension(newFileName).split("\\W+"), part -> StringUtil.capitalize(part));
    String finalName = capitalizeByConvention(namedElement, StringUtil.join(words, ""));
    NamesValidator validator = LanguageNamesValidation.INSTANCE.forLanguage(namedElement.getLanguage());
    if (validator != null && !validator.isIdentifier(finalName, namedElement.getProject())) return null;
    return finalName;
  }

  /**
   * Matches only the case of the first letter of the element's current name and leaves the rest of
   * newName unchanged.
   */
  private static String capitalizeByConvention(@NotNull PsiNamedElement namedElement, @NotNull String newName) {
    return StringUtil.isCapitalized(namedElement.getName()) ? StringUtil.capitalize(newName) : StringUtil.decapitalize(newName);
  }

  /**
   * When the reference resolves to a class member variable, the configured field prefix is
   * removed. When it resolves to a getter or setter, the property prefix is removed. With a field
   * prefix of "_", "_count" becomes "count"; any other target keeps the name.
   */
  public static String trimPrefix(@NotNull JSReferenceExpression expression, String name) {
    PsiElement resolved = expression.resolve();
    if (resolved instanceof JSVariable) {
      if (JSUtils.getMemberContainingClass(resolved) != null) {
        final JSCodeStyleSettings jsCodeStyleSettings = JSCodeStyleSettings.getSettings(resolved);
        return StringUtil.trimStart(name, jsCodeStyleSettings.FIELD_PREFIX);
      }
    } else if (resolved instanceof JSFunction) {
      if (JSPsiImplUtils.isGetterOrSetter((JSFunction) resolved)) {
        final JSCodeStyleSettings jsCodeStyleSettings = JSCodeStyleSettings.getSettings(expression);
        return StringUtil.trimStart(name, jsCodeStyleSettings.PROPERTY_PREFIX);
      }
    }
    return name;
  }

  /**
   * Zero-based: index 0 gives "first". Negative indices fail the assertion when assertions are
   * enabled.
   */
  @NotNull
  public static String generateOrdinal(int index) {
    assert index >= 0 : "should pass a valid index but got " + index;
    return NumericNameGenerator.generateOrdinal(index);
  }

  /**
   * Below 100, the ordinal word is put before the capitalized name, so index 2 with "item" gives
   * "thirdItem". From index 99 on, the one-based number is appended instead, giving "item100".
   */
  private static String generateOrdinal(int index, String forWhom) {
    if (index + 1 < 100) {
      return NumericNameGenerator.generateOrdinal(index) + StringUtil.capitalize(forWhom);
    }
    else {
      return forWhom + (index + 1);
    }
  }

  /**
   * Zero-based: index 0 gives "one", and index 41 gives "fortyTwo".
   */
  @NotNull
  public static String generateCardinal(int index) {
    assert index >= 0 : "should pass a valid index but got " + index;
    return NumericNameGenerator.generateCardinal(index);
  }

  /**
   * Converts zero-based positions to camel-case English number words up to ninety-nine. Larger
   * numbers fall back to "element" followed by the number. The tables are filled once in the
   * static initializer and only read afterwards.
   */
  private static class NumericNameGenerator {

    private static final TIntObjectHashMap<String> belowTenOrdinals = new TIntObjectHashMap<>();
    private static final TIntObjectHashMap<String> belowTenCardinals = new TIntObjectHashMap<>();
    private static final TIntObjectHashMap<String> xtensOrdinals = new TIntObjectHashMap<>();
    private static final TIntObjectHashMap<String> xtensCardinals = new TIntObjectHashMap<>();
    /**
     * Shared by ordinals and cardinals, so an ordinal for exactly twenty gives "twenty".
     */
    private static final TIntObjectHashMap<String> rounds = new TIntObjectHashMap<>();

    static {
      belowTenOrdinals.put(1, "first");
      belowTenOrdinals.put(2, "second");
      belowTenOrdinals.put(3, "third");
      belowTenOrdinals.put(4, "fourth");
      belowTenOrdinals.put(5, "fifth");
      belowTenOrdinals.put(6, "sixth");
      belowTenOrdinals.put(7, "seventh");
      belowTenOrdinals.put(8, "eighth");
      belowTenOrdinals.put(9, "ninth");

      belowTenCardinals.put(1, "one");
      belowTenCardinals.put(2, "two");
      belowTenCardinals.put(3, "three");
      belowTenCardinals.put(4, "four");
      belowTenCardinals.put(5, "five");
      belowTenCardinals.put(6, "six");
      belowTenCardinals.put(7, "seven");
      belowTenCardinals.put(8, "eight");
      belowTenCardinals.put(9, "nine");


      xtensOrdinals.put(10, "tenth");
      xtensOrdinals.put(11, "eleventh");
      xtensOrdinals.put(12, "twelfth");
      xtensOrdinals.put(13, "thirteenth");
      xtensOrdinals.put(14, "fourteenth");
      xtensOrdinals.put(15, "fifteenth");
      xtensOrdinals.put(16, "sixteenth");
      xtensOrdinals.put(17, "seventeenth");
      xtensOrdinals.put(18, "eighteenth");
      xtensOrdinals.put(19, "nineteenth");

      xtensCardinals.put(10, "ten");
      xtensCardinals.put(11, "eleven");
      xtensCardinals.put(12, "twelve");
      xtensCardinals.put(13, "thirteen");
      xtensCardinals.put(14, "fourteen");
      xtensCardinals.put(15, "fifteen");
      xtensCardinals.put(16, "sixteen");
      xtensCardinals.put(17, "seventeen");
      xtensCardinals.put(18, "eighteen");
      xtensCardinals.put(19, "nineteen");

      rounds.put(20, "twenty");
      rounds.put(30, "thirty");
      rounds.put(40, "forty");
      rounds.put(50, "fifty");
      rounds.put(60, "sixty");
      rounds.put(70, "seventy");
      rounds.put(80, "eighty");
      rounds.put(90, "ninety");
    }

    private static String generateOrdinal(int index) {
      return generateNumericName(index, belowTenOrdinals, xtensOrdinals);
    }

    private static String generateCardinal(int index) {
      return generateNumericName(index, belowTenCardinals, xtensCardinals);
    }

    /**
     * The index is converted to a one-based number. Numbers below 20 come straight from the
     * tables. Above that, the tens word is joined with the capitalized unit word, so number 42
     * gives "fortyTwo" and ordinal 99 gives "ninetyNinth".
     */
    private static String generateNumericName(int index, TIntObjectHashMap<String> belowTen, TIntObjectHashMap<String> xtens) {
      int number = index + 1;
      if (number < 10) {
        return belowTen.get(number);
      }
      else if (number < 20) {
        return xtens.get(number);
      }
      else {
        // At most one tens key lies within nine below the number, so the map's iteration order
        // does not change the result.
        for (int key : rounds.keys()) {
          if (number == key) {
            return rounds.get(key);
          }
          else {
            final int diff = number - key;
            if (diff > 0 && diff < 10) {
              return rounds.get(key) + StringUtil.capitalize(belowTen.get(diff));
            }
          }
        }
      }

      // Reached for 100 and above, because no tens key then lies within nine below the number.
      return "element" + number;
    }
  }
}
