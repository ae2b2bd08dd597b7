/*
 * Suggests names for JavaScript and TypeScript code: variable names built from an expression's
 * form, surrounding context and inferred type; a unique name for a caret position; and file names
 * derived from element names by the code style, or element names derived from file names.
 * generateVariableNamesFromExpression hands a processor to processCandidates. processCandidates
 * feeds raw candidates in priority order, with addName dropping repeats. The processor splits each
 * candidate into word-suffix variants via generateNamesFromQualifiedName, applies the prefix and
 * makes each variant unique with ensureUniqueVariableName, which uses findExistingInScopeAndUp.
 * The file-name half reads FILE_NAME_STYLE; in RELAXED mode it infers a style from the file's
 * current name. Every member is static and no state is kept between calls.
 */
package com.intellij.lang.javascript.names;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.lang.LanguageNamesValidation;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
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
import com.intellij.lang.javascript.psi.JSIndexedPropertyAccessExpression;
import com.intellij.lang.javascript.psi.JSInitializerOwner;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSParameterItem;
import com.intellij.lang.javascript.psi.JSParenthesizedExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptCastExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnum;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSGenericSignature;
import com.intellij.lang.javascript.psi.resolve.ImplicitJSVariableImpl;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.ResolveResultSink;
import com.intellij.lang.javascript.psi.resolve.SinkResolveProcessor;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSGenericTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSStringLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.primitives.JSBooleanType;
import com.intellij.lang.javascript.psi.types.primitives.JSIntType;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveFunctionType;
import com.intellij.lang.javascript.psi.types.primitives.JSStringType;
import com.intellij.lang.javascript.psi.types.primitives.JSUintType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.codeStyle.NameUtil;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.psi.util.QualifiedName;
import com.intellij.util.ObjectUtils;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;

import gnu.trove.THashSet;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSNameSuggestionsUtil {

  /**
   * normalizeTypeName strips this suffix, so a type named FooImpl yields the candidate Foo.
   */
  @NonNls private static final String IMPL_SUFFIX = "Impl";
  /**
   * Appended to a collection's name when StringUtil.unpluralize cannot reduce it to a singular
   * form, giving item names such as nameElement.
   */
  @NonNls private static final String ELEMENT_SUFFIX = "Element";
  /**
   * Appended to the collection name for for-in loops (not for-each), so iterating over map
   * suggests mapKey.
   */
  @NonNls private static final String KEY_SUFFIX = "Key";

  /**
   * Zero-width split before each uppercase letter except at the start: "MyFileName" becomes ["My",
   * "File", "Name"], and "HTTPServer" becomes ["H", "T", "T", "P", "Server"].
   */
  public static final String SPLIT_BY_CAMEL_CASE_REGEX = "(?<!^)(?=[A-Z])";

  /**
   * Returns false for null. Otherwise it validates only the last dotted component, using the names
   * validator of the context's language.
   */
  @Contract("null, _ -> false")
  private static boolean isIdentifier(@Nullable String name, @Nullable PsiElement context) {
    if (name == null) {
      return false;
    }

    // For "a.b.c" only "c" is checked, so qualified type texts can still pass as identifiers.
    name = QualifiedName.fromDottedString(name).getLastComponent();

    if (name == null) {
      return false;
    }

    // Without a context, the check falls back to plain JavaScript rules with no project.
    final Language language = context == null ? JavascriptLanguage.INSTANCE : context.getLanguage();
    final Project project = context == null ? null : context.getProject();

    return LanguageNamesValidation.INSTANCE.forLanguage(language).isIdentifier(name, project);
  }

  /**
   * Maps a type to a raw name: null for no type or the any type; short letters for primitives ("i"
   * for int and uint, "s", "b", "f"); plural or generic-based names for collection and generic
   * types; otherwise the type's code text if it is an identifier.
   */
  @Nullable
  private static String generateNameFromJSTypeOrNull(@Nullable JSType type, @NotNull PsiElement context) {
    if (type == null) {
      return null;
    }
    if (type instanceof JSAnyType) {
      return null;
    }
    if (type instanceof JSStringLiteralTypeImpl) {
      final String literal = ((JSStringLiteralTypeImpl)type).getLiteral();
      // A string literal type yields its own text when it starts like an identifier. 'foo' gives
      // "foo", while '1x' or an empty literal gives "s".
      if (literal.length() > 0 && StringUtil.isJavaIdentifierStart(literal.charAt(0))) {
        return literal;
      }
      else {
        return "s";
      }
    }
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

    final String typeText = type.getTypeText(JSType.TypeTextFormat.CODE);

    // Outside the JavaScript family, a bare Class type yields "cls". Returning "Class" here would
    // be lowercased downstream to "class".
    if (!DialectDetector.isJavaScriptFamily(context) && "Class".equals(typeText)) {
      return "cls";
    }

    // Array-like types and generics over a named base type go to the complex-name path. Its result
    // replaces the raw type text and may be null.
    if (JSTypeUtils.getIndexableComponentType(type) != null ||
        (type instanceof JSGenericTypeImpl &&
         ((JSGenericTypeImpl)type).getType() instanceof JSNamedType)) {
      return getNameForComplexType(type, context);
    }

    // Any other type is used by its code text, but only when that text passes the identifier
    // check; otherwise there is no candidate.
    return !StringUtil.isEmpty(typeText) && isIdentifier(typeText, context) ? typeText : null;
  }

  /**
   * Prefers the pluralized component name of an indexable type, then the generic-based name. The
   * result is dropped unless it is a valid identifier for the context's language.
   */
  @Nullable
  private static String getNameForComplexType(@NotNull JSType type, @NotNull PsiElement context) {
    final String name = ObjectUtils.coalesce(getNameFromIterableType(type), getNameFromGenericType(type));
    return !StringUtil.isEmpty(name) && isIdentifier(name, context) ? name : null;
  }

  @Nullable
  private static String getNameFromIterableType(@NotNull JSType type) {
    final JSType arrayComponentOrNull = JSTypeUtils.getIndexableComponentType(type);
    if (arrayComponentOrNull != null) {
      // An array whose component text is Foo yields "Foos".
      return StringUtil.pluralize(arrayComponentOrNull.getTypeText(JSType.TypeTextFormat.CODE));
    }
    return null;
  }

  @Nullable
  private static String getNameFromGenericType(@NotNull JSType type) {
    final JSGenericTypeImpl genericType = type instanceof JSGenericTypeImpl ? (JSGenericTypeImpl)type : null;
    if (genericType != null && genericType.getType() instanceof JSNamedType) {
      final JSNamedType baseType = (JSNamedType)genericType.getType();
      final List<JSType> arguments = genericType.getArguments();
      final String baseText = baseType.getTypeText(JSType.TypeTextFormat.CODE);
      // A single named type argument is prefixed to the base name, so Promise<User> gives
      // "UserPromise". Any other argument shape keeps only the base text, for example "Map".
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
   * Returns only the first suggestion, or null. No names are excluded, and type-derived item names
   * are allowed.
   */
  @Nullable
  public static String generateVariableNameFromExpression(@NotNull JSExpression mainOccurrence, @Nullable PsiElement scope) {
    return generateVariableNameFromExpression(mainOccurrence, scope, false);
  }

  /**
   * Delegates with an empty prefix, no excluded names and the Variable kind, and keeps the first
   * result. The result is null when nothing could be derived.
   */
  @Nullable
  public static String generateVariableNameFromExpression(@NotNull JSExpression mainOccurrence,
                                                          @Nullable PsiElement scope,
                                                          boolean avoidItemsFromTypes) {
    final List<String> names = generateVariableNamesFromExpression(mainOccurrence, scope, "", Collections.emptyList(),
                                                                   JSNamedEntityKind.Variable, avoidItemsFromTypes);
    return ContainerUtil.getFirstItem(names);
  }

  /**
   * Suggests variable names without a prefix. Every result avoids the names in existing and
   * clashes found in scope.
   */
  @NotNull
  public static List<String> generateVariableNamesFromExpression(@NotNull JSExpression mainOccurrence, @Nullable PsiElement scope,
                                                                 @NotNull Collection<String> existing) {
    return generateVariableNamesFromExpression(mainOccurrence, scope, "", existing, JSNamedEntityKind.Variable);
  }

  /**
   * Same as the full overload, with avoidItemsFromTypes off.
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
   * Collects uniquified names in the order processCandidates reports them. The first element is
   * the preferred suggestion, and an empty list means nothing could be derived.
   */
  @NotNull
  public static List<String> generateVariableNamesFromExpression(@NotNull JSExpression mainOccurrence,
                                                                 @Nullable PsiElement scope,
                                                                 @NotNull String namePrefix,
                                                                 @NotNull Collection<String> existing,
                                                                 @NotNull JSNamedEntityKind entityKind,
                                                                 boolean avoidItemsFromTypes) {
    // Insertion order is kept, so candidate priority survives, and two raw candidates that
    // uniquify to the same name appear once.
    final Set<String> results = ContainerUtil.newLinkedHashSet();
    Processor<String> processor = s -> {
      if (StringUtil.isEmpty(s)) {
        return true;
      }
      // For an element access such as users[i], plurals are stripped from each word-suffix
      // variant, so the candidate becomes "user".
      for(String candidate: generateNamesFromQualifiedName(s, mainOccurrence instanceof JSIndexedPropertyAccessExpression)) {
        if (namePrefix.length() > 0) {
          // A prefix ending in a letter or digit joins in camel case ("my" + "value" gives
          // "myValue"). Other prefixes, such as "_", are prepended as they are ("_value").
          candidate = Character.isLetterOrDigit(namePrefix.charAt(namePrefix.length() - 1)) ? StringUtil.capitalize(candidate) : candidate;
          candidate = namePrefix + candidate;
        }
        // With a null scope, ensureUniqueVariableName returns the candidate unchanged and does not
        // consult existing at all.
        results.add(ensureUniqueVariableName(candidate, scope, existing, false));
      }
      return true;
    };
    processCandidates(mainOccurrence, processor, entityKind, avoidItemsFromTypes);
    return ContainerUtil.newArrayList(results);
  }

  /**
   * A name that is exactly "Impl" is kept, because the stripped result would be empty.
   */
  @Nullable
  @Contract("null -> null")
  private static String normalizeTypeName(@Nullable String typeName) {
    if (typeName == null) {
      return null;
    }
    if (typeName.endsWith(IMPL_SUFFIX) && typeName.length() > IMPL_SUFFIX.length()) {
      return typeName.substring(0, typeName.length() - IMPL_SUFFIX.length());
    }
    return typeName;
  }

  /**
   * Fallback names used when context gives nothing. Accessor and Variable share "x", and any kind
   * not listed gets "obj".
   */
  @NotNull
  private static String getDefaultVariableNameForEntityKind(@NotNull JSNamedEntityKind entityKind) {
    switch (entityKind) {
      case Parameter:
        return "p";
      case Field:
        return "field";
      case Accessor:
      case Variable:
        return "x";
      case Function:
        return "f";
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
   * Derives names from a type alone: the normalized type name is split into word-suffix variants,
   * and each is made unique. The list is empty when the type maps to no name.
   */
  @NotNull
  public static List<String> generateVariableNamesFromType(@NotNull JSType type, @NotNull PsiElement scope, @NotNull Collection<String> existing) {
    final String fromType = normalizeTypeName(generateNameFromJSTypeOrNull(type, scope));
    if (fromType == null) {
      return ContainerUtil.emptyList();
    }
    return ContainerUtil.map(generateNamesFromQualifiedName(fromType, false), nameCandidate -> {
      return ensureUniqueVariableName(nameCandidate, scope, existing, false);
    });
  }

  /**
   * Handles only indexable and generic types, because it calls getNameForComplexType directly.
   * Each variant is capitalized, so an array of Item gives "Items".
   */
  @NotNull
  public static List<String> generateNamesForType(@Nullable JSType jsType, @NotNull PsiElement scope) {
    if (jsType == null) {
      return ContainerUtil.emptyList();
    }
    final String name = getNameForComplexType(jsType, scope);
    if (name == null) {
      return ContainerUtil.emptyList();
    }
    // A fresh empty set, so uniqueness is checked only against the scope and not between the
    // returned names.
    HashSet<String> existing = ContainerUtil.newHashSet();

    return ContainerUtil.map(generateNamesFromQualifiedName(name, false), candidate -> {
      return ensureUniqueVariableName(StringUtil.capitalize(candidate), scope, existing, false);
    });
  }

  /**
   * Uses a name from the surrounding construct when one exists; otherwise the default for the
   * element's entity kind. A null element therefore gives "x".
   */
  @NotNull
  private static String generateDefaultName(@Nullable PsiElement element) {
    final String nameFromContext = generateDefaultNameFromContext(element);
    return nameFromContext != null ? nameFromContext : getDefaultVariableNameForEntityKind(getEntityKind(element));
  }

  /**
   * Names the loop variable for a collection expression. Item names from types are excluded.
   * Outside for-in, the first candidate with a singular form wins ("items" gives "item", and
   * "ints" or "uints" give "i"). Otherwise the first candidate gets the Key suffix for for-in or
   * the Element suffix otherwise. The result is null when no candidate exists.
   */
  @Nullable
  @Contract("null, _ -> null")
  private static String evaluateCollectionItemName(@Nullable JSExpression collectionExpression, boolean forIn) {
    if (collectionExpression == null) {
      return null;
    }
    final List<String> names = generateVariableNamesFromExpression(collectionExpression, null, "", ContainerUtil.newArrayList(),
                                                                   JSNamedEntityKind.Variable, true);
    if (!forIn) {
      for (final String name : names) {
        final String unpluralize = StringUtil.unpluralize(name);
        if (unpluralize != null) {
          if ("int".equals(unpluralize) || "uint".equals(unpluralize)) return "i"; // todo: keep in sync with generateNameFromJSTypeOrNull
          return unpluralize;
        }
      }
    }
    final String item = ContainerUtil.getFirstItem(names);
    return item == null ? null : item + (forIn ? KEY_SUFFIX : ELEMENT_SUFFIX);
  }

  /**
   * Looks at three situations: a variable with an initializer (named from that initializer), an
   * unfinished for statement, and a declaration inside for-in or for-each. Any other element gives
   * null.
   */
  private static @Nullable @Contract("null -> null") String generateDefaultNameFromContext(@Nullable PsiElement element) {
    if (element == null) {
      return null;
    }
    if (element instanceof JSVariable) {
      JSExpression initializer = ((JSVariable)element).getInitializer();
      if (initializer != null) {
        return generateVariableNameFromExpression(initializer, null, true);
      }
    }
    PsiElement parent = element.getParent();
    if (parent instanceof JSForStatement) {
      // A parse error right after the element marks an incomplete for header. The expression in
      // the statement that ends the loop is then treated as the collection.
      if (element.getNextSibling() instanceof PsiErrorElement) {
        PsiElement lastChild = parent.getLastChild();
        if (lastChild instanceof JSExpressionStatement) {
          return evaluateCollectionItemName(((JSExpressionStatement)lastChild).getExpression(), false);
        }
      }
    }
    else if (parent instanceof JSVarStatement) {
      PsiElement forLoop = parent.getParent();
      if (forLoop instanceof JSForInStatement) {
        // isForEach false means a plain for-in over keys, so forIn is true and the Key suffix
        // applies.
        return evaluateCollectionItemName(((JSForInStatement) forLoop).getCollectionExpression(), !((JSForInStatement)forLoop).isForEach());
      }
    }
    return null;
  }

  /**
   * Moves from the caret element to the construct being named, picks a default name, then makes it
   * unique within the original place. A null place yields "x" unchanged.
   */
  @NotNull
  public static String generateUniqueVariableNameAtPlace(@Nullable PsiElement place) {
    PsiElement context = evaluateProperContext(place);
    return ensureUniqueVariableName(generateDefaultName(context), place, ContainerUtil.newHashSet(), false);
  }

  /**
   * Returns originalString when no scope check applies or when it is not a Java identifier.
   * Otherwise it searches for the first variant that is not in existing and, unless skipped, does
   * not clash in scope and is a valid identifier. If "item2" clashes, "item" is tried next, then
   * "item1", "item2" and so on.
   */
  @NotNull
  public static String ensureUniqueVariableName(@NotNull String originalString, @Nullable PsiElement scope, @NotNull Collection<String> existing,
                                                boolean skipSearchInScope) {
    String currentVariant = originalString;
    // With skipSearchInScope false and a null scope, the loop never runs. This also guarantees
    // scope is non-null whenever the scope check dereferences it.
    if ((skipSearchInScope || scope != null) && StringUtil.isJavaIdentifier(originalString)) {
      int cnt = 0;
      String originalStringWithoutTrailingNumbers = null;
      // on the first clash, try the name without its trailing digits; afterwards append an increasing counter
      while (existing.contains(currentVariant) ||
             !skipSearchInScope && !currentVariant.equals(scope.getText()) &&
             (findExistingInScopeAndUp(currentVariant, scope) != null || !isIdentifier(currentVariant, scope))
        ) {
        // cnt counts numbered attempts. It is undone below when the first step only strips digits.
        cnt ++;

        // Runs only on the first clash, computing the base name once.
        if (originalStringWithoutTrailingNumbers == null) {
          originalStringWithoutTrailingNumbers = originalString;

          int i = originalStringWithoutTrailingNumbers.length() - 1;
          int startedPos = i;

          while (i >= 0 && Character.isDigit(originalStringWithoutTrailingNumbers.charAt(i))) {
            --i;
          }

          // startedPos != i means at least one trailing digit was removed. i >= 0 keeps an
          // all-digit name from becoming empty.
          if (i >= 0 && startedPos != i) {
            originalStringWithoutTrailingNumbers = originalStringWithoutTrailingNumbers.substring(0, i + 1);
            currentVariant = originalStringWithoutTrailingNumbers;
            // The stripped name is tried first without a number. Decrementing keeps the next
            // numbered variant at 1.
            cnt--;
            continue;
          }
        }

        // Numbers are appended to the digit-stripped base: "item2", once stripped, continues as
        // "item1", "item2".
        currentVariant = originalStringWithoutTrailingNumbers + cnt;
      }
    }
    return currentVariant;
  }

  /**
   * Feeds raw candidates to the processor in priority order. Parentheses and type casts are
   * unwrapped first. Candidates then come from the expression's own form, then from its parent
   * (argument, assignment, property or initializer), and finally from the inferred type, ordered
   * against the reference name.
   */
  private static void processCandidates(@NotNull JSExpression mainOccurrence,
                                        @NotNull Processor<String> processor,
                                        @NotNull JSNamedEntityKind entityKind,
                                        boolean avoidItemsFromTypes) {
    if (mainOccurrence instanceof JSParenthesizedExpression) {
      JSExpression expression = ((JSParenthesizedExpression)mainOccurrence).getInnerExpression();
      if (expression != null) processCandidates(expression, processor, entityKind, avoidItemsFromTypes);
      return;
    }
    if (mainOccurrence instanceof TypeScriptCastExpression) {
      JSExpression expression = ((TypeScriptCastExpression)mainOccurrence).getExpression();
      if (expression != null) processCandidates(expression, processor, entityKind, avoidItemsFromTypes);
      return;
    }

    // Shared by every addName call in this pass, so a name reported by one source is not reported
    // again by a later one.
    Set<String> reported = new THashSet<>();

    String someDefaultName = null;
    // When naming a parameter, the type-based name is reported before the reference or callee name
    // by default.
    boolean typeHasHigherPriorityThanName = entityKind == JSNamedEntityKind.Parameter;
    JSType expressionType = JSResolveUtil.getExpressionJSType(mainOccurrence);

    if (mainOccurrence instanceof JSCallExpression) {
      final JSExpression methodExpression = ((JSCallExpression)mainOccurrence).getMethodExpression();
      // For calls, the type outranks the callee name only when the result type is known and not
      // indexable. The check further down can still raise it for indexable types.
      typeHasHigherPriorityThanName = expressionType != null && !JSTypeUtils.isIndexableType(expressionType);
      someDefaultName = suggestNameFromCall(mainOccurrence, processor, reported, methodExpression);

    }
    else if (mainOccurrence instanceof JSReferenceExpression) {
      JSReferenceExpression refExpr = (JSReferenceExpression)mainOccurrence;
      someDefaultName = refExpr.getReferenceName();
      // In a bare reference statement such as foo;, the name is reported at once instead of being
      // held back for the final type-versus-name ordering.
      if (refExpr.getParent() instanceof JSExpressionStatement) {
        addName(someDefaultName, processor, reported);
        someDefaultName = null;
      }
    } else if (mainOccurrence instanceof JSIndexedPropertyAccessExpression) {
      final JSExpression arrayExpr = ((JSIndexedPropertyAccessExpression)mainOccurrence).getQualifier();
      if (arrayExpr != null) {
        // Names for the element-access target are singularized. A name that StringUtil.unpluralize
        // cannot reduce gets the Element suffix instead.
        for(String name:generateVariableNamesFromExpression(arrayExpr, null, "", ContainerUtil.newArrayList(), JSNamedEntityKind.Variable, avoidItemsFromTypes)) {
          String unpluralize = StringUtil.unpluralize(name);
          if (unpluralize == null) {
            unpluralize = name + ELEMENT_SUFFIX; // not a plural form
          }
          addName(unpluralize, processor, reported);
        }
      }
    }

    PsiElement parent = mainOccurrence.getParent();
    // Names of the parameters that receive this argument become candidates. This source is skipped
    // when the name being generated is itself a parameter's.
    if (parent instanceof JSArgumentList && entityKind != JSNamedEntityKind.Parameter) {
      JSResolveUtil.processParametersForUsedArgument(mainOccurrence, (JSArgumentList)parent, parameter -> {
        addName(parameter.getName(), processor, reported);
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
            // Assigning to a property backed by a setter suggests the setter's parameter name,
            // except the name "value".
            final JSParameterItem parameter = JSResolveUtil.getParameterFromSetAccessor((JSFunction)resolve);
            if (parameter != null) {
              final String name = parameter.getName();
              if (!"value".equals(name)) addName(name, processor, reported);
            }
          }
          String referencedName = referenceExpression.getReferenceName();
          addName(referencedName, processor, reported);
        }
      }
      // When the expression is the assigned value, every name derived from the left-hand side is
      // also reported. For a = expr, that includes "a".
      if (lOperand != null && mainOccurrence == ((JSAssignmentExpression)parent).getROperand()) {
        for(String name:generateVariableNamesFromExpression(lOperand,
                                                            null, "", ContainerUtil.newArrayList(), JSNamedEntityKind.Variable, avoidItemsFromTypes)) {
          addName(name, processor, reported);
        }
      }
    }
    else if (parent instanceof JSProperty) {
      String name = ((JSProperty)parent).getName();
      // A property key is used only if it is a valid identifier. Quoted keys such as "my-key" are
      // skipped.
      if (isIdentifier(name, mainOccurrence)) {
        addName(name, processor, reported);
      }
    }

    // The name of a declaring initializer owner is suggested only when its entity kind differs
    // from the kind being named.
    if (parent instanceof JSInitializerOwner && parent instanceof JSNamedElement &&
        getEntityKind(parent) != entityKind) {
      addName(((JSNamedElement) parent).getName(), processor, reported);
    }

    // Unless type-derived items are avoided, an indexable type moves the type name ahead of the
    // reference name. This overrides the call branch's result.
    if (!avoidItemsFromTypes && expressionType != null) {
      if (JSTypeUtils.isIndexableType(expressionType)) {
        typeHasHigherPriorityThanName = true;
      }
    }

    // The type-based candidate is added last or second to last. addName ignores it when it is null
    // or already reported.
    String typeString = normalizeTypeName(generateNameFromJSTypeOrNull(expressionType, mainOccurrence));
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
   * Reports names implied by a call and returns the callee's name to use as the fallback. new
   * expressions report the constructor or pluralized generic element name and return null. For
   * accessor-like names, JSDocumentationUtils.getPropertyName supplies the candidate. The result
   * is null when the callee is not a reference.
   */
  @Nullable
  @Contract("_, _, _, null -> null")
  private static String suggestNameFromCall(@NotNull JSExpression mainOccurrence, @NotNull Processor<String> processor,
                                            @NotNull Set<String> reported, @Nullable final JSExpression methodExpression) {
    String someDefaultName = null;
    if (methodExpression instanceof JSReferenceExpression) {
      String referencedName = ((JSReferenceExpression)methodExpression).getReferenceName();
      if (mainOccurrence instanceof JSNewExpression) {
        final ASTNode node = methodExpression.getNode().findChildByType(JSElementTypes.GENERIC_SIGNATURE);
        if (node != null) {
          final JSReferenceExpression typeReference = ((JSGenericSignature)node.getPsi()).getTypeReference();

          if (typeReference != null) {
            final String typeText = typeReference.getText();
            final JSResolveUtil.GenericSignature signature = JSResolveUtil.extractGenericSignature(typeText);
            // For a generic constructor, the type text's element type is pluralized, or the whole
            // type text when no generic signature can be extracted.
            referencedName = StringUtil.pluralize(signature == null ? typeText : signature.elementType);
          }
        }
        addName(referencedName, processor, reported);
      }
      else {
        final String propertyName = referencedName != null ? JSDocumentationUtils.getPropertyName(referencedName) : null;
        if (propertyName != null) {
          addName(propertyName, processor, reported);
        }
        else if ("$".equals(referencedName) || "get".equals(referencedName) ||
                 "set".equals(referencedName) || "require".equals(referencedName)) {
          // For $, get, set and require, a string-literal first argument contributes its first
          // word.
          final JSExpression[] arguments = ((JSCallExpression)mainOccurrence).getArguments();
          if (arguments.length > 0 && arguments[0] instanceof JSLiteralExpression) {
            String value = ((JSLiteralExpression)arguments[0]).getStringValue();

            if (value != null) {
              // extract first "word" from javascript literal
              // for $("<div></div>") => "$div"
              // for $("data-item") => "$data"
              int start = 0;
              // At most one leading character is skipped. require("./lib") skips "." and then
              // stops at "/", so no word is added.
              if (value.length() > 0 &&
                  !Character.isJavaIdentifierStart(value.charAt(0))) {
                start++;
              }
              int index = start;
              while (index < value.length()) {
                char c = value.charAt(index);

                if (!Character.isJavaIdentifierPart(c)) {
                  break;
                }
                index++;
              }
              // When no word is found, nothing is added, but the callee name below still becomes
              // the fallback.
              if (index > start) {
                value = value.substring(start, index);
                // Only $ calls keep the $ prefix in the suggested name.
                if ("$".equals(referencedName)) value = '$' + value;
                addName(value, processor, reported);
              }
            }
          }
          someDefaultName = referencedName;
        } else {
          someDefaultName = referencedName;
        }
      }
    }
    return someDefaultName;
  }

  /**
   * Null and repeated names are ignored. The processor's return value is not checked.
   */
  private static void addName(@Nullable String name, @NotNull Processor<String> processor, @NotNull Set<String> reported) {
    if (name != null && reported.add(name)) {
      processor.process(name);
    }
  }

  /**
   * Maps a declaration to the kind whose default name applies. Anything unmatched, including null,
   * counts as Variable.
   */
  @NotNull
  private static JSNamedEntityKind getEntityKind(@Nullable PsiElement context) {
    if (context instanceof JSField) {
      return JSNamedEntityKind.Field;
    } else if (context instanceof TypeScriptEnum) {
      return JSNamedEntityKind.Enum;
    } else if (context instanceof JSClass) {
      return ((JSClass)context).isInterface() ? JSNamedEntityKind.Interface : JSNamedEntityKind.Class;
    } else if (context instanceof JSFunction) {
      return JSNamedEntityKind.Function;
    }
    return JSNamedEntityKind.Variable;
  }

  /**
   * Moves past at most one whitespace, one leaf token and one reference in that order. A caret on
   * an identifier inside a reference therefore ends at the reference's parent.
   */
  @Contract("null -> null; !null -> !null")
  @Nullable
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
   * Keeps letters, digits and $. Any other character is dropped and capitalizes the next kept one,
   * so "data-item" becomes "dataItem". A leading digit is prefixed with "_", so "2d" becomes
   * "_2d".
   */
  @NotNull
  private static String sanitizeJavaScriptIdentifier(@NotNull String name) {
    final StringBuilder result = new StringBuilder();
    boolean capitalize = false;

    for(int i=0; i<name.length(); i++) {
      char ch = name.charAt(i);
      if (Character.isLetterOrDigit(ch) || ch == '$') {
        if (result.length() == 0 && !Character.isJavaIdentifierStart(ch) && ch != '$') {
          result.append("_");
        }
        result.append(capitalize ? Character.toUpperCase(ch) : ch);
        capitalize = false;
      }
      else {
        capitalize = true;
      }
    }

    return result.toString();
  }

  /**
   * Turns the last dotted component into one candidate per word, each running from that word to
   * the end with the word lowercased. "getUserName" gives "userName" and "name"; the word "get" is
   * skipped.
   */
  @NotNull
  private static List<String> generateNamesFromQualifiedName(@NotNull String text, boolean removePlural) {
    final List<String> results = ContainerUtil.newArrayList();
    String lastName = QualifiedName.fromDottedString(text).getLastComponent();

    assert lastName != null;
    lastName = sanitizeJavaScriptIdentifier(lastName);

    if (removePlural) {
      final String unpluralized = StringUtil.unpluralize(lastName);
      if (unpluralized != null) lastName = unpluralized;
    }
    for(String s : NameUtil.nameToWords(lastName)) {
      // These words are compared in lowercase only, so a capitalized "Get" in the middle of a name
      // is not skipped.
      if (!"get".equals(s) && !"set".equals(s) && !"is".equals(s) && !"create".equals(s)) {
        // indexOf finds the first occurrence of the word, so the tail starts after that
        // occurrence.
        String name = StringUtil.toLowerCase(s) + lastName.substring(lastName.indexOf(s) + s.length());
        // A tail that does not form a Java identifier is dropped.
        if (StringUtil.isJavaIdentifier(name)) results.add(name);
      }
    }
    return results;
  }

  /**
   * Returns a declaration or use of name that would clash at scope, or null. The scope subtree is
   * searched first, then resolution walks upward. An unqualified reference that resolves to
   * nothing still counts, returned as an implicit variable.
   */
  @Nullable
  public static JSNamedElement findExistingInScopeAndUp(@NotNull final String name, @NotNull final PsiElement scope) {
    final Ref<JSNamedElement> existing = new Ref<>();
    final Ref<JSReferenceExpression> existingRef = new Ref<>();
    scope.accept(new JSElementVisitor() {
      @Override
      public void visitJSFile(JSFile file) {
        // Descent stops once a declaration is found, but a later match can still overwrite it
        // while siblings are visited.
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

      @Override
      public void visitJSClass(JSClass aClass) {
        // Class names count, but class bodies are not entered.
        if (name.equals(aClass.getName())) {
          existing.set(aClass);
        }
      }

      @Override
      public void visitJSVariable(JSVariable node) {
        if (name.equals(node.getName())) {
          existing.set(node);
        }
        super.visitJSVariable(node);
      }

      @Override
      public void visitJSReferenceExpression(JSReferenceExpression node) {
        // References in type positions are neither recorded nor descended into.
        if (JSResolveUtil.isExprInStrictTypeContext(node)) return;
        if (name.equals(node.getReferenceName()) && node.getQualifier() == null) {
          existingRef.set(node);
        }
        super.visitJSReferenceExpression(node);
      }

      @Override
      public void visitJSFunctionDeclaration(JSFunction node) {
        if (name.equals(node.getName())) {
          existing.set(node);
        }
        // Only the scope function's own body is searched. Nested function declarations count by
        // name alone.
        if (node == scope) {
          super.visitJSFunctionDeclaration(node);
        }
      }
    });
    // The upward walk runs only when the subtree had no declaration.
    if (existing.isNull()) {
      final SinkResolveProcessor<ResolveResultSink> processor =
          new SinkResolveProcessor<>(name, new ResolveResultSink(null, name));
      JSResolveUtil.treeWalkUp(processor, scope, null, scope);
      PsiElement resolved = ContainerUtil.getFirstItem(JSResolveResult.toElements(processor.getResultsAsResolveResults()));

      // Declarations found by walking up count as clashes, except classes.
      if (resolved instanceof JSNamedElement && !(resolved instanceof JSClass)) {
        existing.set((JSNamedElement)resolved);
      }
      // An unresolved reference found in the subtree still makes the name taken.
      if (existing.isNull() && !existingRef.isNull()) {
        existing.set(new ImplicitJSVariableImpl(name, (JSType)null, scope));
      }
    }
    return existing.get();
  }

  /**
   * Checks if the given named element matches Code - Name - File name code style rules.
   *
   * @param namedElement named element to check
   */
  public static boolean matchesFileNameByCodeStyle(@NotNull JSNamedElement namedElement) {
    // A missing name, file or virtual file counts as a match.
    final String elementName = namedElement.getName();
    if (elementName == null) return true;

    final PsiFile file = namedElement.getContainingFile();
    if (file == null) return true;

    final VirtualFile virtualFile = file.getVirtualFile();
    if (virtualFile == null) return true;

    final JSCodeStyleSettings codeStyleSettings = JSCodeStyleSettings.getSettings(file, file.getProject());
    JSCodeStyleSettings.JSFileNameStyle fileNameStyle = codeStyleSettings.FILE_NAME_STYLE;

    // RELAXED compares loosely here and never reaches style detection.
    if (fileNameStyle == JSCodeStyleSettings.JSFileNameStyle.RELAXED) {
      return matchesFileNameRelaxed(elementName, virtualFile);
    }

    // Every other style requires an exact match between the suggested name and the file name
    // without its extension.
    final String suggestedName = suggestFileNameWithoutExtension(elementName, file);

    return suggestedName.equals(virtualFile.getNameWithoutExtension());
  }

  /**
   * Unlike the method above, a null element name is not treated as a match. It compares unequal,
   * so the result is false.
   */
  public static boolean matchesFileNameRelaxed(@NotNull JSNamedElement namedElement) {
    final String elementName = namedElement.getName();

    final PsiFile file = namedElement.getContainingFile();
    if (file == null) return true;

    final VirtualFile virtualFile = file.getVirtualFile();
    if (virtualFile == null) return true;

    return matchesFileNameRelaxed(elementName, virtualFile);
  }

  /**
   * Drops characters not allowed in identifiers and compares ignoring case: "my-widget" matches
   * "MyWidget". If the first character is dropped, later characters are still checked only as
   * identifier parts.
   */
  private static boolean matchesFileNameRelaxed(String elementName, VirtualFile virtualFile) {
    final String fileName = virtualFile.getNameWithoutExtension();
    final StringBuilder b = new StringBuilder();

    for (int i = 0; i < fileName.length(); i++) {
      final char c = fileName.charAt(i);
      if ((i == 0 && StringUtil.isJavaIdentifierStart(c)) ||
          (i != 0 && StringUtil.isJavaIdentifierPart(c))) {
        b.append(c);
      }
    }

    return b.toString().equalsIgnoreCase(elementName);
  }

  /**
   * Converts <code>newElementName</code> to appropriate filename string according to
   * Code - Name - File name code style rules
   *
   * @param existingElement element to which the <code>newElementName</code> refers
   * @param newElementName  new renamed name of the element used as a basis for file name generation
   * @return the suggested file name, or null if the element's file has no extension
   */
  @Nullable
  public static String fileNameFromElementName(@NotNull JSNamedElement existingElement, @NotNull String newElementName) {
    final PsiFile file = existingElement.getContainingFile();
    if (file == null) return null;
    final VirtualFile virtualFile = file.getVirtualFile();
    if (virtualFile == null) return null;
    final String fileExtension = virtualFile.getExtension();
    if (fileExtension == null) return null;

    // The first extension returning a non-null name wins. Otherwise the style-based suggestion,
    // which carries no extension, is returned.
    for (JSNamesSuggester suggester : JSNamesSuggester.EP_NAME.getExtensions()) {
      String fileName = suggester.suggestFileName(existingElement, newElementName);
      if (fileName != null) return fileName;
    }
    return suggestFileNameWithoutExtension(newElementName, file);
  }

  /**
   * Formats the element name for the configured style; "MyFileName" gives "myFileName",
   * "MyFileName", "my_file_name", "my-file-name" or, for MIXED, "my-file.name". RELAXED is first
   * replaced by a style detected from the current file name.
   */
  @NotNull
  private static String suggestFileNameWithoutExtension(@NotNull String newElementName, @NotNull PsiFile file) {
    final JSCodeStyleSettings codeStyleSettings = JSCodeStyleSettings.getSettings(file, file.getProject());
    JSCodeStyleSettings.JSFileNameStyle fileNameStyle = codeStyleSettings.FILE_NAME_STYLE;

    if (fileNameStyle == JSCodeStyleSettings.JSFileNameStyle.RELAXED) {
      fileNameStyle = tryDetectNamingStyle(file);
    }

    if (fileNameStyle == JSCodeStyleSettings.JSFileNameStyle.CAMEL_CASE) {
      return StringUtil.decapitalize(newElementName);
    }

    if (fileNameStyle == JSCodeStyleSettings.JSFileNameStyle.PASCAL_CASE) {
      return StringUtil.capitalize(newElementName);
    }

    final boolean isSnake = fileNameStyle == JSCodeStyleSettings.JSFileNameStyle.SNAKE_CASE;
    final boolean isLisp = fileNameStyle == JSCodeStyleSettings.JSFileNameStyle.LISP_CASE;
    final boolean isMixed = fileNameStyle == JSCodeStyleSettings.JSFileNameStyle.MIXED;

    if (isSnake || isLisp || isMixed) {
      String[] parts = newElementName.split(SPLIT_BY_CAMEL_CASE_REGEX);
      if (isSnake || isLisp) {
        // Each word is lowercased, so "HTTPServer" in lisp case becomes "h-t-t-p-server".
        return StringUtil.join(parts, StringUtil::toLowerCase, isSnake ? "_" : "-");
      }

      if (parts.length == 1) {
        return StringUtil.toLowerCase(parts[0]);
      }
      else {
        // Mixed style hyphenates all words but the last, then joins the last word with a dot.
        String[] allPartsSaveTheLast = Arrays.copyOf(parts, parts.length - 1);

        return StringUtil.join(allPartsSaveTheLast, StringUtil::toLowerCase, "-") + "." + StringUtil.toLowerCase(parts[parts.length - 1]);
      }
    }

    // Reached for a RELAXED style that detection could not refine. The name then follows the
    // capitalization of the file's current name.
    return capitalizeByConvention(file, newElementName);
  }

  /**
   * Infers a style from the full file name, extension included. A capitalized name means
   * PASCAL_CASE, underscores usually mean SNAKE_CASE, and hyphens mean LISP_CASE or MIXED. If no
   * rule applies, the result stays RELAXED.
   */
  @NotNull
  private static JSCodeStyleSettings.JSFileNameStyle tryDetectNamingStyle(@NotNull PsiFile file) {
    String name = file.getName();

    if (StringUtil.isCapitalized(name)) {
      return JSCodeStyleSettings.JSFileNameStyle.PASCAL_CASE;
    }

    // an underscore means snake case, unless it only precedes a numeric suffix
    int underscore = name.indexOf('_');
    // An underscore at position 0 is ignored, so "_util.js" does not count as snake case.
    if (underscore > 0) {
      int lastUnderscore = name.lastIndexOf('_');

      // several underscores: snake case
      if (underscore != lastUnderscore) {
        return JSCodeStyleSettings.JSFileNameStyle.SNAKE_CASE;
      }

      String lastPart = name.substring(lastUnderscore + 1);

      // The extension is cut from the tail before checking for digits. "module_2.min.js" leaves
      // "2.min", which contains non-digits and so gives SNAKE_CASE.
      int ext = lastPart.lastIndexOf('.');
      if (ext >= 0) {
        lastPart = lastPart.substring(0, ext);
      }

      for (int i = 0; i < lastPart.length(); i++) {
        char c = lastPart.charAt(i);
        if (!Character.isDigit(c)) {
          return JSCodeStyleSettings.JSFileNameStyle.SNAKE_CASE;
        }
      }

      // a single underscore followed by digits only, like module_2.js
      return JSCodeStyleSettings.JSFileNameStyle.CAMEL_CASE;
    }

    // A hyphen after the first character means LISP_CASE or MIXED.
    if (name.indexOf('-') > 0) {
      int lastDot = name.lastIndexOf('.');
      // Another dot well before the last one means MIXED. "my-file.name.js" checks "my-file.nam",
      // finds a dot and returns MIXED, while "my-file.js" checks "my-fil" and returns LISP_CASE.
      if (lastDot > 0 && name.substring(0, lastDot - 1).indexOf('.') > 0) {
        return JSCodeStyleSettings.JSFileNameStyle.MIXED;
      }
      else {
        return JSCodeStyleSettings.JSFileNameStyle.LISP_CASE;
      }
    }

    return JSCodeStyleSettings.JSFileNameStyle.RELAXED;
  }

  /**
   * Converts a file name to appropriate named element name
   *
   * @param newFileName   new name of the file used as a basis for name generation
   * @param namedElement  element to which this name would apply
   * @return a name string
   */
  @NotNull
  public static String fileNameToElementName(@NotNull JSNamedElement namedElement, @NotNull String newFileName) {
    // The last extension is removed and the rest is split on runs of non-word characters.
    // "my-widget.spec.js" gives the words My, Widget and Spec.
    List<String> words = ContainerUtil.map(FileUtil.getNameWithoutExtension(newFileName).split("\\W+"), StringUtil::capitalize);

    // The joined words take the capitalization of the element's current name, so a lowercase-first
    // element gets "myWidgetSpec".
    return capitalizeByConvention(namedElement, StringUtil.join(words, ""));
  }

  /**
   * Copies only the case of the first letter of the current name.
   */
  private static String capitalizeByConvention(@NotNull PsiNamedElement namedElement, @NotNull String newName) {
    return StringUtil.isCapitalized(namedElement.getName())
           ? StringUtil.capitalize(newName)
           : StringUtil.decapitalize(newName);
  }
}
