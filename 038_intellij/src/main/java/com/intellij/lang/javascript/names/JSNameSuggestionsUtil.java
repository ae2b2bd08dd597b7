/*
 * Suggests names for JavaScript and TypeScript declarations and files by reading the PSI around an
 * element: the shape of an expression, its inferred JSType, the assignment, argument, property,
 * loop or destructuring pattern it sits in, and the file name. Raw candidate strings pass through
 * a Processor guarded by a per-call set of reported names. generateNamesFromQualifiedName expands
 * them into word-suffix variants, and ensureUniqueVariableName appends counters until a name is
 * absent from the given collection and from the scope searched by findExistingInScopeAndUp. A
 * second group maps element names to file names and back according to the FILE_NAME_STYLE code
 * style setting, guessing a style from the current file name when that setting is RELAXED.
 * NumericNameGenerator turns zero-based indexes into English ordinal or cardinal words for names
 * such as secondUser, and its number tables, filled once in a static initializer and only read
 * afterwards, are the only shared state.
 */
package com.intellij.lang.javascript.names;

import com.intellij.javascript.JSFileReference;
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
 * Every member is static, so no instance state takes part in any result; results depend only on
 * the PSI passed in and the code style settings reached from it.
 */
public class JSNameSuggestionsUtil {
  /**
   * Inside this class it is written to only when ensureUniqueVariableName reaches its attempt
   * limit.
   */
  public static final Logger LOG = Logger.getInstance(JSNameSuggestionsUtil.class);

  @NonNls
  private static final String IMPL_SUFFIX = "Impl";

  @NonNls
  private static final String ELEMENT_SUFFIX = "Element";
  @NonNls
  private static final String KEY_SUFFIX = "Key";

  /**
   * Offered in this order for a variable declared in the header of a classic for statement.
   */
  private static final List<String> FOR_LOOP_VARS = Arrays.asList("i", "j", "k");

  /**
   * Ignores the project argument and returns IMPL_SUFFIX unchanged.
   */
  @NotNull
  public static String getImplSuffix(Project project) {
    return IMPL_SUFFIX;
  }

  /**
   * Validates only the last dotted component with the names validator of the context's language,
   * so a.b.value is checked as value; a null context uses the JavaScript validator with no
   * project, and a null name or a null last component gives false.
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
   * Maps a type to one raw name: a string literal type gives its literal or s, primitives give one
   * letter, array and generic types go to getNameForComplexType, and any other type uses its code
   * text if that passes isIdentifier. Null, any and unusable text give null, leaving the choice to
   * other candidates.
   */
  @Nullable
  private static String generateNameFromJSTypeOrNull(@Nullable JSType type, @NotNull PsiElement context) {
    // The input is replaced by the result of expandAndOptimizeTypeRecursive before any test, so
    // every check below, the null test included, applies to that result rather than to the
    // declared type.
    type = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(type);

    if (type == null) {
      return null;
    }

    if (type instanceof JSAnyType) {
      return null;
    }

    // A literal type 'click' gives click, while '1px' or an empty literal gives s; only the first
    // character is checked here, and generateNamesFromQualifiedName later sanitises the remaining
    // characters.
    if (type instanceof JSStringLiteralTypeImpl) {
      String literal = ((JSStringLiteralTypeImpl)type).getLiteral();
      if (literal.length() > 0 && StringUtil.isJavaIdentifierStart(literal.charAt(0))) {
        return literal;
      }

      return "s";
    }

    // int and uint map to i, and the next checks map string to s, boolean to b and primitive
    // function types to f.
    if (type instanceof JSIntType || type instanceof JSUintType) {
      return "i";
    }

    if (type instanceof JSStringType) {
      return "s";
    }

    if (type instanceof JSBooleanType) {
      return "b";
    }

    if (type instanceof JSPrimitiveFunctionType) {
      return "f";
    }

    // The CODE-format text serves both the Class test below and the final fallback, where a dotted
    // text such as ns.Widget is returned whole when its last component is an identifier.
    String s = type.getTypeText(JSType.TypeTextFormat.CODE);
    // Outside the JavaScript family, as DialectDetector judges the context, a type written Class
    // is named cls instead of passing through as Class.
    if (!DialectDetector.isJavaScriptFamily(context) && "Class".equals(s)) {
      return "cls";
    }

    // Indexable types and generics over a named base get composite names; when
    // getNameForComplexType rejects its result, null is returned and the plain type text is not
    // tried.
    if (JSTypeUtils.getIndexableComponentType(type) != null ||
        (type instanceof JSGenericTypeImpl && ((JSGenericTypeImpl)type).getType() instanceof JSNamedType)) {
      return getNameForComplexType(type, context);
    }

    // Fallback to type name
    return !StringUtil.isEmpty(s) && isIdentifier(s, context) ? s : null;
  }

  /**
   * Prefers the iterable form over the generic form, since coalesce keeps the first non-null
   * value; the winner must be non-empty and pass isIdentifier, otherwise the result is null.
   */
  @Nullable
  private static String getNameForComplexType(@NotNull JSType type, @NotNull PsiElement context) {
    String candidate = ObjectUtils.coalesce(getNameFromIterableType(type), getNameFromGenericType(type));
    return !StringUtil.isEmpty(candidate) && isIdentifier(candidate, context) ? candidate : null;
  }

  /**
   * Pluralises the component type text, so User[] gives Users; a type that is not indexable gives
   * null.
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
   * For a generic over a named base, a single named argument is put before the base text, so
   * Promise<User> gives UserPromise; with several arguments, or with one argument that is not a
   * JSNamedType, only the base text is used, as in Map<K, V> giving Map.
   */
  @Nullable
  private static String getNameFromGenericType(@NotNull JSType type) {
    JSGenericTypeImpl genericType = type instanceof JSGenericTypeImpl ? ((JSGenericTypeImpl)type) : null;
    if (genericType != null && genericType.getType() instanceof JSNamedType) {
      JSNamedType baseType = (JSNamedType)genericType.getType();
      List<JSType> arguments = genericType.getArguments();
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


  @Nullable
  public static String generateVariableNameFromExpression(@NotNull JSExpression mainOccurrence, @Nullable PsiElement scope) {
    return generateVariableNameFromExpression(mainOccurrence, scope, false);
  }

  /**
   * Runs the full generator with an empty prefix, no names to avoid and the Variable kind, and
   * keeps only the first candidate, or null when there is none.
   */
  @Nullable
  public static String generateVariableNameFromExpression(@NotNull JSExpression mainOccurrence,
                                                          @Nullable PsiElement scope,
                                                          boolean avoidItemsFromTypes) {
    List<String> names = generateVariableNamesFromExpression(mainOccurrence,
                                                             scope,
                                                             "",
                                                             Collections.emptyList(),
                                                             JSNamedEntityKind.Variable,
                                                             avoidItemsFromTypes);
    return ContainerUtil.getFirstItem(names);
  }

  /**
   * Variable-kind suggestions with no prefix, made unique against the given names and the scope.
   */
  @NotNull
  public static List<String> generateVariableNamesFromExpression(@NotNull JSExpression mainOccurrence,
                                                                 @Nullable PsiElement scope,
                                                                 @NotNull Collection<String> existing) {
    return generateVariableNamesFromExpression(mainOccurrence, scope, "", existing, JSNamedEntityKind.Variable);
  }

  /**
   * Delegates with avoidItemsFromTypes set to false, so an indexable type can move its
   * type-derived name to the front.
   */
  @NotNull
  public static List<String> generateVariableNamesFromExpression(@NotNull JSExpression mainOccurrence,
                                                                 @Nullable PsiElement scope,
                                                                 @NotNull String namePrefix,
                                                                 @NotNull Collection<String> existing,
                                                                 @NotNull JSNamedEntityKind entityKind) {
    return generateVariableNamesFromExpression(mainOccurrence, scope, namePrefix, existing, entityKind, false);
  }

  /**
   * Collects raw candidates from processCandidates in the order they are reported, turns each into
   * word-suffix variants, optionally prefixes them and makes each unique; for an element access by
   * a non-negative integer literal it then adds ordinal names.
   */
  @NotNull
  public static List<String> generateVariableNamesFromExpression(@NotNull JSExpression mainOccurrence,
                                                                 @Nullable PsiElement scope,
                                                                 @NotNull String namePrefix,
                                                                 @NotNull Collection<String> existing,
                                                                 @NotNull JSNamedEntityKind entityKind,
                                                                 boolean avoidItemsFromTypes) {
    // An invalid element gives an empty list before any resolve or type work runs.
    if (!mainOccurrence.isValid()) return Collections.emptyList();
    // Insertion order keeps the priority in which processCandidates reports names, and the set
    // drops variants that become identical after prefixing or uniquing.
    Set<String> results = new LinkedHashSet<>();
    Processor<String> processor = s -> {
      if (StringUtil.isEmpty(s)) return true;
      // For an element access such as users[0], plural candidates are made singular because the
      // expression picks one item.
      for (String candidate : generateNamesFromQualifiedName(s, mainOccurrence instanceof JSIndexedPropertyAccessExpression)) {
        if (namePrefix.length() > 0) {
          // A prefix ending in a letter or digit is joined in camel case, so prefix old and
          // candidate value give oldValue; a prefix ending in another character, such as _, is
          // joined as is, giving _value.
          candidate = Character.isLetterOrDigit(namePrefix.charAt(namePrefix.length() - 1)) ? StringUtil.capitalize(candidate) : candidate;
          candidate = namePrefix + candidate;
        }
        // With a null scope the candidate comes back unchanged, because ensureUniqueVariableName
        // checks only when a scope is given or skipSearchInScope is set.
        results.add(ensureUniqueVariableName(candidate, scope, existing, false));
      }
      return true;
    };

    processCandidates(mainOccurrence, processor, entityKind, avoidItemsFromTypes);

    // For users[1] with results holding user, the variants are computed from the current set
    // first, giving secondUser, and then second and secondUser are appended, so the order is user,
    // second, secondUser; computing the variants first keeps the bare ordinal from being prefixed
    // with itself. Negative literals are skipped because generateOrdinal asserts a non-negative
    // index.
    if (mainOccurrence instanceof JSIndexedPropertyAccessExpression) {
      JSLiteralExpression literalExpression =
        ObjectUtils.tryCast(((JSIndexedPropertyAccessExpression)mainOccurrence).getIndexExpression(), JSLiteralExpression.class);
      if (literalExpression != null && literalExpression.getExpressionKind(true).isInteger()) {
        Object value = literalExpression.getValue();
        if (value instanceof Number) {
          int intValue = ((Number)value).intValue();
          if (intValue >= 0) {
            final List<String> ordinalVariants = generateOrdinalVariants(results, intValue);
            results.add(generateOrdinal(intValue));
            results.addAll(ordinalVariants);
          }
        }
      }
    }

    return new ArrayList<>(results);
  }

  /**
   * Strips a trailing Impl only when something is left: UserImpl becomes User, while Impl itself
   * stays Impl; null passes through.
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
   * Last-resort names per entity kind, returned by generateDefaultName when the context gives
   * nothing and appended last by generateDefaultNames; any kind not listed falls to obj.
   */
  @NotNull
  private static String getDefaultVariableNameForEntityKind(@NotNull JSNamedEntityKind entityKind) {
    switch (entityKind) {
      case Parameter:
        return "p";
      case Field:
        return "field";
      case Function:
        return "f";
      case Variable:
      case Accessor:
        return "x";
      case Class:
        return "Class";
      case Interface:
        return "Interface";
      case Enum:
        return "Enum";
      default:
        return "obj";
    }
  }

  /**
   * Builds the type's raw name, drops an Impl suffix and expands it into variants, each made
   * unique against existing and the scope; a type with no usable name gives an empty list.
   */
  @NotNull
  public static List<String> generateVariableNamesFromType(@NotNull JSType type,
                                                           @NotNull PsiElement scope,
                                                           @NotNull Collection<String> existing) {
    String fromType = normalizeTypeName(generateNameFromJSTypeOrNull(type, scope));
    if (fromType == null) return ContainerUtil.emptyList();
    return ContainerUtil.map(generateNamesFromQualifiedName(fromType, false),
                             name -> ensureUniqueVariableName(name, scope, existing, false));
  }

  /**
   * Suggests type names only for array and generic types, capitalising each variant: Promise<User>
   * gives UserPromise and Promise. The fresh set holds no names, so only the scope decides whether
   * a counter is appended.
   */
  @NotNull
  public static List<String> generateTypeNamesFromType(@Nullable JSType jsType, @NotNull PsiElement scope) {
    if (jsType == null) return ContainerUtil.emptyList();
    String forComplexType = getNameForComplexType(jsType, scope);
    if (forComplexType == null) return ContainerUtil.emptyList();
    HashSet<String> existing = new HashSet<>();
    return ContainerUtil.map(generateNamesFromQualifiedName(forComplexType, false),
                             candidate -> ensureUniqueVariableName(StringUtil.capitalize(candidate), scope, existing, false));
  }

  /**
   * Takes the first context-derived name and falls back to the default for the element's entity
   * kind.
   */
  @NotNull
  private static String generateDefaultName(@Nullable PsiElement element) {
    String nameFromContext = ContainerUtil.getFirstItem(generateDefaultNamesFromContext(element));
    return nameFromContext != null ? nameFromContext : getDefaultVariableNameForEntityKind(getEntityKind(element));
  }

  /**
   * Returns every context-derived name followed by the entity-kind default, which therefore comes
   * last.
   */
  @NotNull
  private static Collection<String> generateDefaultNames(@Nullable PsiElement element) {
    Collection<String> nameFromContext = new ArrayList<>(generateDefaultNamesFromContext(element));
    nameFromContext.add(getDefaultVariableNameForEntityKind(getEntityKind(element)));
    return nameFromContext;
  }

  /**
   * Derives a loop-variable name from a collection expression. For element iteration it returns
   * the first candidate that StringUtil.unpluralize can reduce; for for-in keys, or when no
   * candidate reduces, it appends Key or Element to the first candidate. So users gives user, and
   * usersKey in a for-in loop.
   */
  @Nullable
  @Contract("null, _ -> null")
  private static String evaluateCollectionItemName(@Nullable JSExpression collectionExpression, boolean forIn) {
    if (collectionExpression == null) return null;
    // avoidItemsFromTypes is true so an indexable type does not push its pluralised type name
    // ahead of the collection's own name; no scope is given, so these names are not uniqued here.
    final List<String> names = generateVariableNamesFromExpression(collectionExpression,
                                                                   null,
                                                                   "",
                                                                   new ArrayList<>(),
                                                                   JSNamedEntityKind.Variable,
                                                                   true);
    if (!forIn) {
      for (String name : names) {
        String unpluralize = StringUtil.unpluralize(name);
        if (unpluralize != null) {
          // A singular of int or uint becomes i, so a candidate ints gives the loop name i.
          if ("int".equals(unpluralize) || "uint".equals(unpluralize)) {
            return "i";
          }
          return unpluralize;
        }
      }
    }
    String item = ContainerUtil.getFirstItem(names);
    if (item != null) {
      return item + (forIn ? KEY_SUFFIX : ELEMENT_SUFFIX);
    }
    return null;
  }

  /**
   * Gathers names for a declaration from its surroundings in this order: names from its
   * initializer, a name from an enclosing loop, names from its declared or inferred type, a class
   * name from a one-statement file, and names from its position in an array destructuring pattern.
   * Duplicates are kept, and a null element gives an empty list.
   */
  @NotNull
  private static Collection<String> generateDefaultNamesFromContext(@Nullable PsiElement element) {
    if (element == null) return ContainerUtil.emptyList();
    List<String> variants = new SmartList<>();
    if (element instanceof JSVariable) {
      JSExpression initializer = ((JSVariable)element).getInitializer();
      // An initializer such as computeTotal() contributes names derived from the call, such as
      // total from the word split of the callee name.
      if (initializer != null) {
        variants.addAll(generateVariableNamesFromExpression(initializer, null, "", Collections.emptyList(), JSNamedEntityKind.Variable, true));
      }
    }

    PsiElement parent = element.getParent();

    // An element directly inside a for statement and followed by a parse error is read as an
    // unfinished loop header: the statement's last child, when it is an expression statement, is
    // taken as the collection whose item name is wanted.
    if (parent instanceof JSForStatement) {
      if (element.getNextSibling() instanceof PsiErrorElement) {
        PsiElement lastChild = parent.getLastChild();
        if (lastChild instanceof JSExpressionStatement) {
          ContainerUtil.addIfNotNull(variants, evaluateCollectionItemName(((JSExpressionStatement)lastChild).getExpression(), false));
        }
      }
    }
    else if (parent instanceof JSVarStatement) {
      // A declaration inside a for-in statement gets an item or key name from the collection, the
      // key form when isForEach is false; inside a classic for statement it gets i, j and k.
      PsiElement forLoop = parent.getParent();
      if (forLoop instanceof JSForInStatement) {
        ContainerUtil.addIfNotNull(variants,
                                   evaluateCollectionItemName(((JSForInStatement)forLoop).getCollectionExpression(),
                                                              !((JSForInStatement)forLoop).isForEach()));
      }
      else if (forLoop instanceof JSForStatement) {
        variants.addAll(FOR_LOOP_VARS);
      }
    }

    if (element instanceof JSVariable) {
      // Type-derived names are uniqued only against the scope, since no existing names are passed.
      JSType type = ((JSVariable)element).getJSType();
      if (type != null) {
        List<String> names = generateVariableNamesFromType(type, element, ContainerUtil.emptyList());
        variants.addAll(names);
      }
    }

    // A class that is its file's only statement is offered the file name turned into an
    // identifier, capitalised here whatever the class's current case, so a file named user-service
    // gives UserService.
    if (element instanceof JSClass && parent instanceof JSFile && ((JSFile)parent).getStatements().length == 1) {
      String elementName = fileNameToElementName((JSClass)element, ((JSFile)parent).getName());
      if (elementName != null) {
        variants.add(StringUtil.capitalize(elementName));
      }
    }

    // For a variable in a pattern such as const [a, b] = users, the item name user is added, and
    // then the variable's zero-based position adds the ordinal and the ordinal-prefixed variants:
    // for b, with user as the only earlier name, the list grows by second and secondUser.
    if (parent instanceof JSDestructuringArray) {
      PsiElement parentParent = parent.getParent();
      if (parentParent instanceof JSDestructuringElement) {
        JSExpression initializer = ((JSDestructuringElement)parentParent).getInitializer();
        String itemName = evaluateCollectionItemName(initializer, false);
        if (itemName != null) {
          variants.add(itemName);
        }
      }

      JSInitializerOwner[] elements = ((JSDestructuringArray)parent).getElements();
      // Elements are compared by identity, and the loop stops at the first match.
      for (int i = 0; i < elements.length; i++) {
        JSInitializerOwner elem = elements[i];
        if (elem == element) {
          final List<String> ordinalVariants = generateOrdinalVariants(variants, i);
          variants.add(generateOrdinal(i));
          variants.addAll(ordinalVariants);
          break;
        }
      }
    }

    return variants;
  }

  /**
   * Prefixes each variant with the ordinal for the index and capitalises the variant: index 0 and
   * item give firstItem; from index 99 up the one-based number is appended instead, giving
   * item100.
   */
  @NotNull
  private static List<String> generateOrdinalVariants(Collection<String> variants, int index) {
    return ContainerUtil.map(variants, variant -> generateOrdinal(index, variant));
  }

  /**
   * Normalises the caret element to the element being named, takes its best default name and makes
   * it unique in the place's scope; a null place gives x, the Variable default, unchanged.
   */
  @NotNull
  public static String generateUniqueVariableNameAtPlace(@Nullable PsiElement place) {
    PsiElement context = evaluateProperContext(place);
    return ensureUniqueVariableName(generateDefaultName(context), place, new HashSet<>(), false);
  }

  /**
   * Keeps every context name plus the kind default, each made unique against the scope of the
   * place.
   */
  @NotNull
  public static List<String> generateVariableNamesAtPlace(@Nullable PsiElement place) {
    PsiElement context = evaluateProperContext(place);
    HashSet<String> names = new HashSet<>();
    return ContainerUtil.map(generateDefaultNames(context), (candidate -> ensureUniqueVariableName(candidate, place, names, false)));
  }

  /**
   * Uses only context-derived names, without the kind default, and makes each unique against the
   * caller's set and the scope; the result may be empty.
   */
  @NotNull
  public static Collection<String> generateVariableNamesAtPlace(@Nullable PsiElement place, @NotNull Set<String> existingNames) {
    PsiElement context = evaluateProperContext(place);
    return ContainerUtil.map(generateDefaultNamesFromContext(context), (candidate -> ensureUniqueVariableName(candidate, place, existingNames, false)));
  }

  /**
   * Four-argument form that excludes no subtree from the scope search.
   */
  @NotNull
  public static String ensureUniqueVariableName(@NotNull String originalString,
                                                @Nullable PsiElement scope,
                                                @NotNull Collection<String> existing,
                                                boolean skipSearchInScope) {
    return ensureUniqueVariableName(originalString, scope, existing, skipSearchInScope, null);
  }

  /**
   * Returns originalString, or a variant with a different number at its end, that is neither in
   * existing nor, unless skipSearchInScope is set, found in scope and above by
   * findExistingInScopeAndUp, and that the scope's language accepts. Nothing is checked when the
   * name is not a Java identifier, or when scope is null and skipSearchInScope is false. Matches
   * inside scopeToSkip are ignored.
   */
  @NotNull
  public static String ensureUniqueVariableName(@NotNull String originalString,
                                                @Nullable PsiElement scope,
                                                @NotNull Collection<String> existing,
                                                boolean skipSearchInScope,
                                                @Nullable PsiElement scopeToSkip) {
    String currentVariant = originalString;
    if ((skipSearchInScope || scope != null) && StringUtil.isJavaIdentifier(originalString)) {
      final int maxAttempts = 100;
      int cnt = 0;
      String originalStringWithoutTrailingNumbers = null;
      // The test against existing has no attempt limit, while the scope test stops after
      // maxAttempts; a candidate equal to the whole text of scope is not treated as taken by the
      // scope test.
      while (existing.contains(currentVariant) || (!skipSearchInScope && !currentVariant.equals(scope.getText()) &&
                                                   cnt < maxAttempts &&
            ((findExistingInScopeAndUp(currentVariant, scope, scopeToSkip) != null) ||
             !isIdentifier(currentVariant, scope)))) {
        cnt++;
        // On the first clash only, trailing digits are stripped and the bare stem is tried without
        // spending an attempt, so item2 tries item and then item1, item2, item3; when there are no
        // digits to strip, the counter goes on the original, so item tries item1, item2 and so on.
        if (originalStringWithoutTrailingNumbers == null) {
          // strip last numbers and try again
          originalStringWithoutTrailingNumbers = originalString;
          int i = originalStringWithoutTrailingNumbers.length() - 1;
          int startedPos = i;
          for (; i >= 0; i--) {
            char c = originalStringWithoutTrailingNumbers.charAt(i);
            if (!Character.isDigit(c)) break;
          }
          // i >= 0 rules out a name made only of digits, and startedPos != i confirms that at
          // least one digit was found.
          if (i >= 0 && startedPos != i) {
            originalStringWithoutTrailingNumbers = originalStringWithoutTrailingNumbers.substring(0, i + 1);
            currentVariant = originalStringWithoutTrailingNumbers;
            cnt--;
            continue;
          }
        }
        currentVariant = originalStringWithoutTrailingNumbers + cnt;
      }
      // After the limit the last variant is returned, though it may still clash, and a warning is
      // logged.
      if (cnt >= maxAttempts) {
        LOG.warn(String.format("Could not generate a unique name after %s attempts. Returning '%s'", maxAttempts, currentVariant));
      }
    }
    return currentVariant;
  }

  /**
   * Reports raw names for an expression to the processor in priority order: names found while
   * examining the expression's own shape, then names from its parent context, then the owning
   * declaration's name, and finally the held default name and the type name, ordered between
   * themselves by typeHasHigherPriorityThanName.
   */
  private static void processCandidates(@NotNull JSExpression mainOccurrence,
                                        @NotNull Processor<? super String> processor, @NotNull JSNamedEntityKind entityKind,
                                        boolean avoidItemsFromTypes) {
    // Parentheses and TypeScript casts are unwrapped recursively and the method returns, so (users
    // as User[]) is treated as users; the inner expression's parent is the wrapper, so assignment
    // or argument context outside the wrapper is not consulted.
    if (mainOccurrence instanceof JSParenthesizedExpression) {
      JSExpression expression = ((JSParenthesizedExpression)mainOccurrence).getInnerExpression();
      if (expression != null) {
        processCandidates(expression, processor, entityKind, avoidItemsFromTypes);
      }
      return;
    }
    else if (mainOccurrence instanceof TypeScriptCastExpression) {
      JSExpression expression = ((TypeScriptCastExpression)mainOccurrence).getExpression();
      if (expression != null) {
        processCandidates(expression, processor, entityKind, avoidItemsFromTypes);
      }
      return;
    }

    // Shared by every addName call in this invocation, so each name reaches the processor at most
    // once; nested generator calls use their own sets.
    Set<String> reported = new THashSet<>();
    // The expression's own name is held here rather than reported, so that it can be ordered
    // against the type name at the end.
    String someDefaultName = null;
    // Parameters prefer a type-derived name over the expression's own name; the call branch below
    // replaces this decision.
    boolean typeHasHigherPriorityThanName = entityKind == JSNamedEntityKind.Parameter;

    JSType expressionType = JSResolveUtil.getExpressionJSType(mainOccurrence);

    if (mainOccurrence instanceof JSXmlLiteralExpression) {
      someDefaultName = ((JSXmlLiteralExpression)mainOccurrence).getName();
    }

    if (mainOccurrence instanceof JSCallLikeExpression) {
      // For calls and new expressions the type comes first only when it is known and not
      // indexable; an indexable result can still be moved first by the check after the parent
      // context.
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
      // Takes the last name of the reference, stepping over .bind, and removes the configured
      // field or property prefix: this._count with FIELD_PREFIX _ gives count.
      someDefaultName = trimPrefix(refExpr, getLastMeaningfulName(refExpr));

      if (refExpr.getParent() instanceof JSExpressionStatement) {
        // A bare reference statement: report its name right away instead of keeping it as the default
        addName(someDefaultName, processor, reported);
        someDefaultName = null;
      }
    }
    else if (mainOccurrence instanceof JSFunctionExpression) {
      // A named function expression contributes its own name; an anonymous one leaves the default
      // null.
      PsiElement ownNameId = ((JSFunctionExpression)mainOccurrence).getOwnNameIdentifier();
      if (ownNameId != null) {
        someDefaultName = ownNameId.getText();
      }
    }
    else if (mainOccurrence instanceof JSIndexedPropertyAccessExpression) {
      // Element access reports the qualifier's names made singular, so users[i] gives user, and a
      // name with no singular gets the Element suffix; the qualifier is named without a scope or
      // existing names, so these are not uniqued here.
      JSExpression arrayExpr = ((JSIndexedPropertyAccessExpression)mainOccurrence).getQualifier();
      if (arrayExpr != null) {
        for (String name : generateVariableNamesFromExpression(arrayExpr,
                                                               null,
                                                               "",
                                                               new ArrayList<>(),
                                                               JSNamedEntityKind.Variable,
                                                               avoidItemsFromTypes)) {
          String unpluralize = StringUtil.unpluralize(name);
          if (unpluralize == null) unpluralize = name + ELEMENT_SUFFIX;
          addName(unpluralize, processor, reported);
        }
      }
    }

    PsiElement parent = mainOccurrence.getParent();

    // An argument is named after the parameters it binds to, as found by
    // processParametersForUsedArgument; this is skipped when a parameter name is being generated.
    if (parent instanceof JSArgumentList && entityKind != JSNamedEntityKind.Parameter) {
      JSResolveUtil.processParametersForUsedArgument(
        mainOccurrence, (JSArgumentList)parent, jsParameter -> {
          addName(jsParameter.getName(), processor, reported);
          return true;
        });
    }
    else if (parent instanceof JSAssignmentExpression) {
      // When the left side is a reference resolving to a set accessor, the accessor's parameter
      // name is offered unless it is value, and then the referenced name itself: obj.size = expr
      // with set size(newSize) gives newSize, then size.
      JSExpression lOperand = ((JSAssignmentExpression)parent).getLOperand();

      if (lOperand instanceof JSDefinitionExpression) {
        JSExpression expression = ((JSDefinitionExpression)lOperand).getExpression();
        if (expression instanceof JSReferenceExpression) {
          JSReferenceExpression referenceExpression = (JSReferenceExpression)expression;
          PsiElement resolve = referenceExpression.resolve();
          if (resolve instanceof JSFunction) {
            JSParameterItem parameter = JSResolveUtil.getParameterFromSetAccessor((JSFunction)resolve);
            if (parameter != null) {
              String name = parameter.getName();
              if (!"value".equals(name)) addName(name, processor, reported);
            }
          }

          String referencedName = referenceExpression.getReferenceName();
          addName(referencedName, processor, reported);
        }
      }

      // Only when the expression is the right operand are the left operand's own suggestions
      // added; as the left operand it gets only the names above.
      if (lOperand != null && mainOccurrence == ((JSAssignmentExpression)parent).getROperand()) {
        for (String name : generateVariableNamesFromExpression(lOperand,
                                                               null,
                                                               "",
                                                               new ArrayList<>(),
                                                               JSNamedEntityKind.Variable,
                                                               avoidItemsFromTypes)) {
          addName(name, processor, reported);
        }
      }
    }
    else if (parent instanceof JSProperty) {
      // A property value is named after its key when the key passes isIdentifier, so { userName:
      // expr } gives userName, while a quoted key that is not an identifier is skipped.
      String name = ((JSProperty)parent).getName();

      if (isIdentifier(name, mainOccurrence)) {
        addName(name, processor, reported);
      }
    }
    else if (JSPsiImplUtils.isEmbeddedExpressionContent(parent)) {
      // Inside embedded expression content, the nearest XmlAttribute at or above the parent names
      // the expression; the search stops at a JSSourceElement.
      XmlAttribute attribute =
        PsiTreeUtil.getParentOfType(parent, XmlAttribute.class, false, JSSourceElement.class);
      if (attribute != null) {
        addName(attribute.getName(), processor, reported);
      }
    }

    // When a variable name is wanted for the initializer of a field named total, total is offered,
    // because the field's kind is Field rather than Variable.
    if (parent instanceof JSInitializerOwner && parent instanceof JSNamedElement && getEntityKind(parent) != entityKind) {
      // Take the name of the owning declaration only when it is a different kind of entity
      addName(((JSNamedElement)parent).getName(), processor, reported);
    }

    // Unless avoidItemsFromTypes is set, an indexable type goes first, so a value typed User[]
    // suggests users ahead of its own name.
    if (!avoidItemsFromTypes && expressionType != null && JSTypeUtils.isIndexableType(expressionType)) {
      typeHasHigherPriorityThanName = true;
    }

    // Impl is stripped from the type name, so a value of type UserServiceImpl gives UserService as
    // its raw candidate.
    String typeString = normalizeTypeName(generateNameFromJSTypeOrNull(expressionType, mainOccurrence));

    // Both names go through addName, so a null or already reported one is skipped without changing
    // the place of the other.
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
   * Reports names taken from a call's callee and returns the callee name to be held as the
   * default, or null when everything was reported or the callee is not a reference. For new
   * expressions the class name, or the pluralised element type of a generic signature, is reported
   * directly; for other calls a property name from JSDocumentationUtils.getPropertyName is
   * reported when there is one.
   */
  @Nullable
  private static String suggestNameForCallLike(@Nullable JSExpression methodExpression,
                                               @NotNull JSExpression[] arguments,
                                               boolean isNewExpression,
                                               @NotNull Processor<? super String> processor,
                                               @NotNull Set<? super String> reported) {
    if (!(methodExpression instanceof JSReferenceExpression)) return null;
    String referencedName = getLastMeaningfulName((JSReferenceExpression)methodExpression);

    if (isNewExpression) {
      ASTNode node = methodExpression.getNode().findChildByType(JSElementTypes.GENERIC_SIGNATURE);

      if (node != null) {
        JSReferenceExpression typeReference = ((JSGenericSignature)node.getPsi()).getTypeReference();
        if (typeReference != null) {
          String typeText = typeReference.getText();

          final JSResolveUtil.GenericSignature signature = JSResolveUtil.extractGenericSignature(typeText);
          // Without a parsable signature the whole type text is pluralised; otherwise only its
          // element type is.
          referencedName = StringUtil.pluralize(signature == null ? typeText : signature.elementType);
        }
      }
      addName(referencedName, processor, reported);
    }
    else {
      String propertyName = referencedName != null ? JSDocumentationUtils.getPropertyName(referencedName) : null;

      if (propertyName != null) {
        addName(propertyName, processor, reported);
      }
      else {
        // For $, get, set and require with a literal first argument, the leading identifier run of
        // its string value is also reported, skipping one non-identifier first character:
        // require("lodash/fp") gives lodash, $("#main") gives $main, and require("./x") gives
        // nothing because the slash ends the run at once.
        if ("$".equals(referencedName) ||
            "get".equals(referencedName) ||
            "set".equals(referencedName) ||
            "require".equals(referencedName)) {
          if (arguments.length > 0 && arguments[0] instanceof JSLiteralExpression) {
            String value = ((JSLiteralExpression)arguments[0]).getStringValue();
            if (value != null) {
              int start = 0;
              if (value.length() > 0 && !Character.isJavaIdentifierStart(value.charAt(0))) {
                start++;
              }
              int i;
              for (i = start; i < value.length(); i++) {
                char c = value.charAt(i);
                if (!Character.isJavaIdentifierPart(c)) break;
              }
              if (i > start) {
                String name = value.substring(start, i);
                if ("$".equals(referencedName)) name = "$" + name;
                addName(name, processor, reported);
              }
            }
          }
          // Both branches return the callee name, so it is held as the default and ordered against
          // the type name by processCandidates.
          return referencedName;
        }
        else {
          return referencedName;
        }
      }
    }
    return null;
  }

  /**
   * Forwards a name only when it is non-null and not yet in reported; Set.add returns false for a
   * name already present.
   */
  private static void addName(@Nullable String name,
                              @NotNull Processor<? super String> processor,
                              @NotNull Set<? super String> reported) {
    if (name != null && reported.add(name)) {
      processor.process(name);
    }
  }

  /**
   * Maps an element to the kind used for default names and comparisons; enums are tested before
   * classes, and anything unmatched, null included, is Variable.
   */
  @NotNull
  private static JSNamedEntityKind getEntityKind(@Nullable PsiElement context) {
    if (context instanceof JSField) {
      return JSNamedEntityKind.Field;
    }

    if (context instanceof TypeScriptEnum) {
      return JSNamedEntityKind.Enum;
    }

    if (context instanceof JSClass) {
      return ((JSClass)context).isInterface() ? JSNamedEntityKind.Interface : JSNamedEntityKind.Class;
    }

    if (context instanceof JSFunction) {
      return JSNamedEntityKind.Function;
    }

    return JSNamedEntityKind.Variable;
  }

  /**
   * Climbs from a caret element to the element to name: whitespace to its parent, a leaf token to
   * its parent and a reference expression to its parent, each step at most once and in that order,
   * so the identifier token of a reference ends at the reference's parent.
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
   * Drops each character that is not a letter, digit or $, capitalising the next kept character,
   * and prefixes _ when the first kept character cannot start an identifier: user_id gives userId,
   * my-file name gives myFileName, 2d gives _2d, and a leading separator still capitalises, so -x
   * gives X.
   */
  @NotNull
  private static String sanitizeJavaScriptIdentifier(@NotNull String name) {
    StringBuilder result = new StringBuilder();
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
   * Returns the callee name behind .bind: the callee this.handler.bind gives handler. An
   * unqualified bind is returned as is, and bind on a qualifier that is not a reference gives
   * null.
   */
  @Nullable
  private static String getLastMeaningfulName(@NotNull JSReferenceExpression referenceExpression) {
    while (referenceExpression != null) {
      final String name = referenceExpression.getReferenceName();
      final JSExpression qualifier = referenceExpression.getQualifier();

      if (!"bind".equals(name) || qualifier == null) return name;
      referenceExpression = ObjectUtils.tryCast(qualifier, JSReferenceExpression.class);
    }

    return null;
  }

  /**
   * Turns a raw candidate into variants made of each word plus the rest of the name after it, with
   * that word lower-cased: getUserName gives userName and name, as get is skipped, like set, is
   * and create. Only the last dotted component is used, it is sanitised first, and with
   * removePlural it is made singular when possible.
   */
  @NotNull
  private static List<String> generateNamesFromQualifiedName(@NotNull String s, boolean removePlural) {
    List<String> results = new ArrayList<>();

    s = QualifiedName.fromDottedString(s).getLastComponent();
    assert s != null;
    s = sanitizeJavaScriptIdentifier(s);

    if (removePlural) {
      String singular = StringUtil.unpluralize(s);
      if (singular != null) {
        s = singular;
      }
    }

    for (String namePart : NameUtil.nameToWords(s)) {
      if ("get".equals(namePart) ||
          "set".equals(namePart) ||
          "is".equals(namePart) ||
          "create".equals(namePart)) continue;
      // The rest is cut at the first occurrence of the word, so a word that also appears earlier
      // in the name takes its suffix from that earlier position.
      String name = StringUtil.toLowerCase(namePart) + s.substring(s.indexOf(namePart) + namePart.length());

      // Variants that are not Java identifiers are dropped.
      if (StringUtil.isJavaIdentifier(name)) {
        results.add(name);
      }
    }
    return results;
  }

  /**
   * Looks for something already named name in or above scope. It first walks the tree of scope for
   * a class, variable or function declaration with that name, recording unqualified references to
   * it separately; when no declaration is found it resolves the name upward from scope. An
   * ImplicitJSVariableImpl is returned when the name is only referenced, and scope itself is never
   * returned.
   */
  @Nullable
  public static JSNamedElement findExistingInScopeAndUp(@NotNull String name, @NotNull PsiElement scope, @Nullable final PsiElement scopeToSkip) {
    final Ref<JSNamedElement> existing = new Ref<>();
    final Ref<JSReferenceExpression> existingRef = new Ref<>();

    scope.accept(new JSElementVisitor() {
      @Override
      public void visitJSFile(JSFile file) {
        if (existing.isNull()) file.acceptChildren(this);
      }

      @Override
      public void visitJSEmbeddedContent(JSEmbeddedContent embeddedContent) {
        if (existing.isNull()) embeddedContent.acceptChildren(this);
      }

      @Override
      public void visitJSElement(JSElement node) {
        if (existing.isNull()) node.acceptChildren(this);
      }

      // Only the class name is compared, and class bodies are not entered because super is not
      // called.
      @Override
      public void visitJSClass(JSClass aClass) {
        if (name.equals(aClass.getName())) {
          setExistingIfNotSkipped(aClass, existing);
        }
      }

      @Override
      public void visitJSVariable(JSVariable node) {
        if (name.equals(node.getName())) {
          setExistingIfNotSkipped(node, existing);
        }
        super.visitJSVariable(node);
      }

      // Only strict descendants of scopeToSkip are ignored, because isAncestor is called with
      // strict set to true.
      private <T extends JSElement> void setExistingIfNotSkipped(T node, Ref<T> existingRef) {
        if (scopeToSkip == null || !PsiTreeUtil.isAncestor(scopeToSkip, node, true)) {
          existingRef.set(node);
        }
      }

      @Override
      public void visitJSReferenceExpression(JSReferenceExpression node) {
        // References in a strict type context, as JSResolveUtil judges it, are ignored along with
        // their children, since super is not reached.
        if (JSResolveUtil.isExprInStrictTypeContext(node)) return;

        // Only unqualified references count, so obj.name does not reserve name, and they go to the
        // separate existingRef.
        if (name.equals(node.getReferenceName()) && node.getQualifier() == null) {
          setExistingIfNotSkipped(node, existingRef);
        }
        super.visitJSReferenceExpression(node);
      }

      @Override
      public void visitJSFunctionDeclaration(JSFunction node) {
        // Nested function declarations are compared by name but not entered; only the scope
        // function itself is walked into.
        if (name.equals(node.getName())) {
          setExistingIfNotSkipped(node, existing);
        }
        if (node == scope) {
          super.visitJSFunctionDeclaration(node);
        }
      }
    });

    if (existing.isNull()) {
      // Without a declaration in the tree, the name is resolved from scope upward with treeWalkUp,
      // and only the first result is considered.
      SinkResolveProcessor<ResolveResultSink> processor = new SinkResolveProcessor<>(name, new ResolveResultSink(null, name));

      JSResolveUtil.treeWalkUp(processor, scope, null, scope);

      PsiElement resolved = ContainerUtil.getFirstItem(JSResolveResult.toElements(processor.getResultsAsResolveResults()));

      // That result is accepted only when it is a named element other than a class, carries
      // exactly this name, lies outside scopeToSkip and is not excluded by skipElement.
      if (resolved instanceof JSNamedElement &&
          !(resolved instanceof JSClass) &&
          StringUtil.equals(name, ((JSNamedElement)resolved).getName()) &&
          !PsiTreeUtil.isAncestor(scopeToSkip, resolved, true) &&
          !skipElement(resolved)
        ) {

        existing.set((JSNamedElement)resolved);
      }

      // A name that is only referenced inside scope is still reported as taken, through an
      // implicit variable with no type.
      if (existing.isNull() && !existingRef.isNull()) {
        existing.set(new ImplicitJSVariableImpl(name, (JSType)null, scope));
      }
    }
    JSNamedElement element = existing.get();
    // scope itself never counts as a clash with its own name.
    return element == scope ? null : element;
  }

  /**
   * Ignores a variable named name whose declaration scope is a TypeScript definition file, so such
   * a file-level declaration does not block the name.
   */
  private static boolean skipElement(PsiElement resolved) {
    final JSVariable variable = ObjectUtils.tryCast(resolved, JSVariable.class);
    if (variable == null) return false;
    if (!"name".equals(variable.getName())) return false;
    PsiElement scope = variable.getDeclarationScope();

    return scope instanceof JSFile && TypeScriptUtil.isDefinitionFile((PsiFile)scope);

  }

  /**
   * Checks if element's name matches its file's name according to current code style settings.
   */
  public static boolean matchesFileNameByCodeStyle(@NotNull JSNamedElement namedElement) {
    // A missing name, containing file or virtual file counts as a match. With RELAXED style the
    // relaxed comparison is used; otherwise the name converted by the configured style must equal
    // the file name without extension exactly, so with CAMEL_CASE a class UserService matches only
    // a file named userService.
    String elementName = namedElement.getName();
    if (elementName == null) {
      return true;
    }

    PsiFile file = namedElement.getContainingFile();
    if (file == null) {
      return true;
    }

    VirtualFile virtualFile = file.getVirtualFile();
    if (virtualFile == null) {
      return true;
    }

    final JSCodeStyleSettings codeStyleSettings = JSCodeStyleSettings.getSettings(file);
    final JSCodeStyleSettings.JSFileNameStyle fileNameStyle = codeStyleSettings.FILE_NAME_STYLE;

    if (fileNameStyle == JSCodeStyleSettings.JSFileNameStyle.RELAXED) {
      return matchesFileNameRelaxed(elementName, virtualFile);
    }

    String suggestedName = suggestFileNameWithoutExtension(elementName, file);

    return suggestedName != null && suggestedName.equals(virtualFile.getNameWithoutExtension());
  }

  /**
   * Checks if element's name matches its file's name, ignoring case and characters
   * that are not allowed in identifiers.
   */
  public static boolean matchesFileNameRelaxed(@NotNull final JSNamedElement namedElement) {
    // Unlike matchesFileNameByCodeStyle, a null element name is not treated as a match here, since
    // equalsIgnoreCase with null gives false.
    String elementName = namedElement.getName();
    PsiFile file = namedElement.getContainingFile();
    if (file == null) {
      return true;
    }
    VirtualFile virtualFile = file.getVirtualFile();
    if (virtualFile == null) {
      return true;
    }
    return matchesFileNameRelaxed(elementName, virtualFile);
  }

  private static boolean matchesFileNameRelaxed(String elementName, VirtualFile virtualFile) {
    // Drops characters an identifier could not hold and compares without case: user-service
    // matches UserService, and 1user matches user because a first character that cannot start an
    // identifier is skipped.
    String fileName = virtualFile.getNameWithoutExtension();
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < fileName.length(); i++) {
      char c = fileName.charAt(i);
      if (i == 0 && !StringUtil.isJavaIdentifierStart(c)) continue;
      if (i > 0 && !StringUtil.isJavaIdentifierPart(c)) continue;
      b.append(c);
    }
    return b.toString().equalsIgnoreCase(elementName);
  }

  @Nullable
  public static String fileNameFromElementName(@NotNull JSNamedElement existingElement, @NotNull String newElementName) {
    // Returns a suggested file name, or null when the element has no physical file or the file has
    // no extension. Registered JSNamesSuggester extensions are asked first and the first non-null
    // answer wins; otherwise the code style decides the name without extension.
    PsiFile file = existingElement.getContainingFile();
    if (file == null) {
      return null;
    }
    VirtualFile virtualFile = file.getVirtualFile();
    if (virtualFile == null) {
      return null;
    }
    String fileExtension = virtualFile.getExtension();
    if (fileExtension == null) {
      return null;
    }

    for (JSNamesSuggester suggester : JSNamesSuggester.EP_NAME.getExtensions()) {
      final String fileName = suggester.suggestFileName(existingElement, newElementName);
      if (fileName != null) {
        return fileName;
      }
    }

    return suggestFileNameWithoutExtension(newElementName, file);
  }

  @Nullable
  private static String suggestFileNameWithoutExtension(@NotNull String newElementName, @NotNull PsiFile file) {
    // RELAXED fixes no style, so one is guessed from the current file's name; camel and Pascal
    // styles change only the first letter.
    final JSCodeStyleSettings codeStyleSettings = JSCodeStyleSettings.getSettings(file);
    JSCodeStyleSettings.JSFileNameStyle fileNameStyle = codeStyleSettings.FILE_NAME_STYLE;

    if (fileNameStyle == JSCodeStyleSettings.JSFileNameStyle.RELAXED) {
      fileNameStyle = tryDetectNamingStyle(file);
    }

    if (fileNameStyle == JSCodeStyleSettings.JSFileNameStyle.CAMEL_CASE) {
      return validateFileName(StringUtil.decapitalize(newElementName));
    }
    else if (fileNameStyle == JSCodeStyleSettings.JSFileNameStyle.PASCAL_CASE) {
      return validateFileName(StringUtil.capitalize(newElementName));
    }

    final boolean isSnake = fileNameStyle == JSCodeStyleSettings.JSFileNameStyle.SNAKE_CASE;
    final boolean isLisp = fileNameStyle == JSCodeStyleSettings.JSFileNameStyle.LISP_CASE;
    final boolean isMixed = fileNameStyle == JSCodeStyleSettings.JSFileNameStyle.MIXED;

    // Any other style follows the case of the current file's name: a capitalised file name
    // capitalises the new name, otherwise it is decapitalised.
    if (!isSnake && !isLisp && !isMixed) {
      return validateFileName(capitalizeByConvention(file, newElementName));
    }

    // For UserService, snake case gives user_service, lisp case gives user-service, and MIXED puts
    // the last word after a dot, giving user.service, or user-service.impl for UserServiceImpl; a
    // single word is only lower-cased.
    String[] parts = newElementName.split(SPLIT_BY_CAMEL_CASE_REGEX);
    if (isSnake || isLisp) {
      return validateFileName(StringUtil.join(parts, StringUtil::toLowerCase, isSnake ? "_" : "-"));
    }
    else {
      if (parts.length == 1) {
        return validateFileName(StringUtil.toLowerCase(parts[0]));
      }
      else {
        final String[] allPartsSaveTheLast = Arrays.copyOf(parts, parts.length - 1);
        return validateFileName(StringUtil.join(allPartsSaveTheLast, (part) -> StringUtil.toLowerCase(part), "-")
                                + "." + StringUtil.toLowerCase(parts[parts.length - 1]));
      }
    }
  }

  /**
   * Returns null for names that PathUtil does not accept as file names, so the caller gets no
   * suggestion.
   */
  @Nullable
  @Contract("null -> null")
  private static String validateFileName(@Nullable String name) {
    if (name == null) {
      return null;
    }
    return PathUtil.isValidFileName(name) ? name : null;
  }

  /**
   * Guesses the style from the full file name, extension included. A capitalised name is Pascal
   * case. When the first underscore is not the first character, two or more underscores mean snake
   * case, and a single one means camel case only when the text after it up to the last dot is all
   * digits, as in user_2.js, and snake case otherwise, as in user_service.js. Otherwise a hyphen
   * after the first character means MIXED when an earlier dot precedes the extension, as in
   * user-service.impl.ts, and lisp case as in user-service.ts; anything else stays RELAXED.
   */
  @NotNull
  private static JSCodeStyleSettings.JSFileNameStyle tryDetectNamingStyle(@NotNull PsiFile file) {
    final String name = file.getName();
    if (StringUtil.isCapitalized(name)) {
      return JSCodeStyleSettings.JSFileNameStyle.PASCAL_CASE;
    }

    int underscore = name.indexOf('_');
    if (underscore > 0) {
      int lastUnderscore = name.lastIndexOf('_');
      if (underscore != lastUnderscore) {
        return JSCodeStyleSettings.JSFileNameStyle.SNAKE_CASE;
      }

      String lastPart = name.substring(lastUnderscore + 1);
      final int ext = lastPart.lastIndexOf('.');
      if (ext >= 0) {
        lastPart = lastPart.substring(0, ext);
      }

      for (int i = 0; i < lastPart.length(); i++) {
        char c = lastPart.charAt(i);
        if (!Character.isDigit(c)) {
          return JSCodeStyleSettings.JSFileNameStyle.SNAKE_CASE;
        }
      }
      return JSCodeStyleSettings.JSFileNameStyle.CAMEL_CASE;
    }
    else {
      if (name.indexOf('-') > 0) {
        final int lastDot = name.lastIndexOf('.');

        if (lastDot > 0 && name.substring(0, lastDot - 1).indexOf('.') > 0) {
          return JSCodeStyleSettings.JSFileNameStyle.MIXED;
        }
        else {
          return JSCodeStyleSettings.JSFileNameStyle.LISP_CASE;
        }
      }
    }
    return JSCodeStyleSettings.JSFileNameStyle.RELAXED;
  }

  /**
   * Builds an element name from a file name: implicit extensions are removed, the rest is split on
   * runs of non-word characters and each piece capitalised, then the first letter follows the case
   * of the element's current name, so user-service becomes UserService for a class named Foo and
   * userService for one named foo. The result is null when the language's validator rejects it,
   * and is accepted when there is no validator.
   */
  @Nullable
  public static String fileNameToElementName(@NotNull JSNamedElement namedElement, @NotNull String newFileName) {
    List<String> words = ContainerUtil.map(
      JSFileReference.getFileNameWithoutExtension(newFileName, JSFileReference.IMPLICIT_EXTENSIONS).split("\\W+"),
      word -> StringUtil.capitalize(word)
    );

    String finalName = capitalizeByConvention(namedElement, StringUtil.join(words, ""));
    NamesValidator validator = LanguageNamesValidation.INSTANCE.forLanguage(namedElement.getLanguage());
    if (validator != null && !validator.isIdentifier(finalName, namedElement.getProject())) {
      return null;
    }

    return finalName;
  }

  /**
   * Capitalises newName when the element's current name is capitalised and decapitalises it
   * otherwise.
   */
  private static String capitalizeByConvention(@NotNull PsiNamedElement namedElement, @NotNull String newName) {
    return StringUtil.isCapitalized(namedElement.getName()) ? StringUtil.capitalize(newName) : StringUtil.decapitalize(newName);
  }

  /**
   * Zero-width split before each upper-case letter except at the start: UserService splits into
   * User and Service, and a run of capitals splits letter by letter, so HTMLParser gives H, T, M,
   * L and Parser.
   */
  public static final String SPLIT_BY_CAMEL_CASE_REGEX = "(?<!^)(?=[A-Z])";

  /**
   * Removes the configured field prefix when the reference resolves to a variable that is a class
   * member, using the settings at the declaration, or the property prefix when it resolves to a
   * getter or setter, using the settings at the reference; otherwise the name is returned as
   * given.
   */
  public static String trimPrefix(@NotNull JSReferenceExpression expression, String name) {
    PsiElement resolved = expression.resolve();
    if (resolved instanceof JSVariable) {
      JSClass cls = JSUtils.getMemberContainingClass(resolved);
      if (cls != null) {
        final JSCodeStyleSettings jsCodeStyleSettings = JSCodeStyleSettings.getSettings(resolved);
        return StringUtil.trimStart(name, jsCodeStyleSettings.FIELD_PREFIX);
      }
    }
    if (resolved instanceof JSFunction && JSPsiImplUtils.isGetterOrSetter(((JSFunction)resolved))) {
      final JSCodeStyleSettings jsCodeStyleSettings = JSCodeStyleSettings.getSettings(expression);
      return StringUtil.trimStart(name, jsCodeStyleSettings.PROPERTY_PREFIX);
    }

    return name;
  }

  /**
   * Zero-based: 0 gives first and 20 gives twentyFirst, while from 99 up the result is element
   * followed by the one-based number, such as element100.
   */
  @NotNull
  public static String generateOrdinal(final int index) {
    assert index >= 0 : "should pass a valid index but got " + index;
    String s = NumericNameGenerator.generateOrdinal(index);
    //noinspection ConstantConditions
    return s;
  }

  /**
   * Index 2 with item gives thirdItem; from index 99 the one-based number is appended instead,
   * giving item100, because the word tables cover only numbers up to ninety-nine.
   */
  private static String generateOrdinal(int index, String forWhom) {
    int number = index + 1;
    if (number < 100) {
      return NumericNameGenerator.generateOrdinal(index) + StringUtil.capitalize(forWhom);
    }
    else {
      return forWhom + number;
    }
  }

  /**
   * Zero-based cardinal: 0 gives one and 41 gives fortyTwo.
   */
  @NotNull
  public static String generateCardinal(final int index) {
    assert index >= 0 : "should pass a valid index but got " + index;
    String s = NumericNameGenerator.generateCardinal(index);
    //noinspection ConstantConditions
    return s;
  }

  /**
   * Generates names for ordinal and cardinal numerals
   * 0 -> "first", "one"
   * 1 -> "second", "two"
   * 2 -> "third", "three"
   */
  private static class NumericNameGenerator {
    /**
     * The tables are keyed by one-based number; the units and the ten-to-nineteen words exist in
     * ordinal and cardinal forms, while rounds is shared by both.
     */
    private static final TIntObjectHashMap<String> belowTenOrdinals = new TIntObjectHashMap<>();
    private static final TIntObjectHashMap<String> belowTenCardinals;
    private static final TIntObjectHashMap<String> xtensOrdinals;
    private static final TIntObjectHashMap<String> xtensCardinals;
    /**
     * Holds the cardinal tens words, which ordinals use too, so ordinal index 19 gives twenty and
     * ordinal index 41 gives fortySecond.
     */
    private static final TIntObjectHashMap<String> rounds;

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

      belowTenCardinals = new TIntObjectHashMap<>();
      belowTenCardinals.put(1, "one");
      belowTenCardinals.put(2, "two");
      belowTenCardinals.put(3, "three");
      belowTenCardinals.put(4, "four");
      belowTenCardinals.put(5, "five");
      belowTenCardinals.put(6, "six");
      belowTenCardinals.put(7, "seven");
      belowTenCardinals.put(8, "eight");
      belowTenCardinals.put(9, "nine");

      xtensOrdinals = new TIntObjectHashMap<>();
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

      xtensCardinals = new TIntObjectHashMap<>();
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

      rounds = new TIntObjectHashMap<>();
      rounds.put(20, "twenty");
      rounds.put(30, "thirty");
      rounds.put(40, "forty");
      rounds.put(50, "fifty");
      rounds.put(60, "sixty");
      rounds.put(70, "seventy");
      rounds.put(80, "eighty");
      rounds.put(90, "ninety");
    }

    private static String generateOrdinal(final int index) {
      return generateNumericName(index, belowTenOrdinals, xtensOrdinals);
    }

    private static String generateCardinal(final int index) {
      return generateNumericName(index, belowTenCardinals, xtensCardinals);
    }

    /**
     * Converts the zero-based index to a one-based number and picks a table by range: below 10, 10
     * to 19, and 20 to 99 as a tens word plus a capitalised unit word.
     */
    private static String generateNumericName(final int index,
                                              final TIntObjectHashMap<String> belowTen,
                                              final TIntObjectHashMap<String> xtens) {
      int number = index + 1; // index starts from zero
      if (number < 10) {
        return belowTen.get(number);
      }
      else if (number < 20) {
        return xtens.get(number);
      }
      else {
        // For any number from 20 to 99 exactly one key matches, so the unordered key iteration of
        // TIntObjectHashMap does not change the result.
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
      // Numbers from 100 up have no word form and get element with the number appended.
      return "element" + number;
    }
  }
}
