/*
 * Builds the display text for JavaScript classes, fields, functions and parameters from
 * PsiFormatUtilBase option bit masks, plus localized descriptions, visibility labels and accessor
 * icons. formatMember dispatches to formatMethod or formatField, which assemble their parts in a
 * fixed order: leading type, optional owning-class prefix with a dot, name, parameter list, then
 * trailing ":type". They share getType, getReturnType and formatType for type text. The
 * long-description methods pick fixed option sets, format the name through those methods, then
 * wrap it in a JSBundle message chosen by membership, kind, constness and file locality.
 * findInsertionPlaceStartingFrom walks PSI siblings to find a place to insert code.
 */
package com.intellij.lang.javascript.ui;

import com.intellij.icons.AllIcons;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterListElement;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeDeclarationOwner;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.javascript.refactoring.JSVisibilityUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.util.PsiFormatUtilBase;
import com.intellij.util.Function;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds only static helpers; testOption, testAll, appendSpaceIfNeeded and the SHOW_* constants
 * come from PsiFormatUtilBase.
 */
public class JSFormatUtil extends PsiFormatUtilBase {
  /** What an unnamed class or function is shown as. */
  @NotNull
  public static String getAnonymousName(@NotNull PsiElement element) {
    // Returns the same text for any element; formatMethod writes the same literal inline for
    // functions without a name.
    return "<anonymous>";
  }

  @NotNull
  public static String formatClass(@NotNull JSClass clazz, int options) {
        // Option bit 2048 is checked before SHOW_NAME, so with both set the qualified name wins. A
        // null name falls back to the bundle's invalid-name message. With neither bit set the
        // result is "", which callers test with length() > 0 to drop the class prefix.
        if (testOption(options, 2048)) {
          String qualifiedName = clazz.getQualifiedName();
          return qualifiedName != null ? qualifiedName : JSBundle.message("class.name.invalid");
        } else if (testOption(options, SHOW_NAME)) {
          String name = clazz.getName();
          return name != null ? name : JSBundle.message("class.name.invalid");
        }
    else {
      return "";
    }
  }

  @NotNull
  public static String formatField(@NotNull JSTypeDeclarationOwner field, int options) {
    return formatField(field, options, null);
  }

  @NotNull
  public static String formatField(@NotNull JSTypeDeclarationOwner field, int options, @Nullable JSClass parentClassOverrride) {
        StringBuilder text = new StringBuilder();
        // Bit 4 moves the type from before the name to after it, handled at the testAll check
        // below. For example, SHOW_TYPE|SHOW_NAME on field x typed Number gives "Number x", and
        // adding bit 4 gives "x:Number".
        if (testOption(options, SHOW_TYPE) && !testOption(options, 4)) {
      String type = getType(field, options);
          if (type != null) {
            text.append(type);
          }
        }
        if (testOption(options, 4096)) {
      // A caller-supplied class takes precedence; only without it is the class resolved from the
      // field's context.
      JSClass clazz = parentClassOverrride != null ? parentClassOverrride : JSResolveUtil.getClassOfContext(field);

      if (clazz != null)  {
        String s = formatClass(clazz, options);
        // An empty class text, from options lacking both name bits, adds neither the prefix nor
        // its dot.
        if (s.length() > 0) {
              appendSpaceIfNeeded(text);
              text.append(s).append('.');
            }
          }
        }
        if (testOption(options, SHOW_NAME)) {
      // With bit 4096 set no space is inserted, so the name follows the dot directly, as in
      // "Foo.bar".
      if (!testOption(options, 4096)) {
        appendSpaceIfNeeded(text);
      }
      // Precondition: field must also be a PsiNamedElement, or this cast throws
      // ClassCastException.
      text.append(((com.intellij.psi.PsiNamedElement)field).getName());
        }
        if (testAll(options, SHOW_TYPE, 4)) {
      String type = getType(field, options);
          if (type != null) {
            text.append(':');
            text.append(type);
          }
        }
    return text.toString();
        
  }

  /**
   * Functions get parameter options 0 and the default limit of 7 parameters; members that are
   * neither functions nor fields fall back to getName, which may be null.
   */
  public static String formatMember(@NotNull JSPsiElementBase member, int options) {
    if (member instanceof JSFunction) {
      return formatMethod((JSFunction) member, options, 0);
        } else if (member instanceof JSField) {
      return formatField((JSField) member, options);
        } else {
      return member.getName();
        }
  }

  @NotNull
  public static String formatMethod(@NotNull JSFunction method, int options, int parametersOptions) {
    return formatMethod(method, options, parametersOptions, 7, null);
    }

  @NotNull
  public static String formatMethod(@NotNull JSFunction method, int options, int parametersOptions, @Nullable JSClass parentClassOverrride) {
    return formatMethod(method, options, parametersOptions, 7, parentClassOverrride);
  }

  @NotNull
  public static String formatMethod(@NotNull JSFunction method, int options, int parametersOptions, int maxParameters,
                                    @Nullable JSClass parentClassOverrride) {
    StringBuilder text = new StringBuilder();
    // Uses the same leading/trailing type rule as formatField, with the type taken from
    // getReturnType.
    if (testOption(options, SHOW_TYPE) && !testOption(options, 4)) {
        final String type = getReturnType(method, options);
        if (type != null) {
          appendSpaceIfNeeded(text);
          text.append(type);
        }
      }
      if (testOption(options, 4096)) {
        JSClass clazz = parentClassOverrride != null ? parentClassOverrride : JSResolveUtil.getClassOfContext(method);
        if (clazz != null) {
          String s = formatClass(clazz, options);
          if (s.length() > 0) {
            appendSpaceIfNeeded(text);
            text.append(s).append('.');
          }
        }
      }
      if (testOption(options, SHOW_NAME)) {
        if (!testOption(options, 4096)) {
          appendSpaceIfNeeded(text);
        }
        String name = method.getName();
        if (name == null) name = "<anonymous>";
        text.append(name);
      }

      // Getters and setters are shown without parentheses, like fields.
      if (testOption(options, SHOW_PARAMETERS) && method.getKind() != JSFunction.FunctionKind.GETTER
          && method.getKind() != JSFunction.FunctionKind.SETTER) {
        text.append('(');
          // Without a parameter list the output is still "()".
          if (method.getParameterList() != null) {
            boolean first = true;
        JSParameterListElement[] params = method.getParameterVariables();
        // Only the first maxParameters entries are printed, with no marker for the rest. For
        // example, nine parameters with the default 7 show seven. A limit of zero or less gives
        // "()".
        for (int i = 0; i < Math.min(params.length, maxParameters); i++) {
          if (!first) {
                text.append(", ");
              }
          first = false;
          // Each parameter is formatted with parametersOptions, not the method's options.
          text.append(formatParameter(params[i], parametersOptions));
            }
          }
        text.append(')');
      }
        if (testAll(options, SHOW_TYPE, 4)) {
      String type = getReturnType(method, options);
          if (type != null) {
            text.append(':');
            text.append(type);
          }
        }
        return text.toString();
    }

  private static String formatParameter(JSParameterListElement paramter, int options) {
    // Outside ECMAScript 4 dialects parameter types are not shown; the name is shown instead
    if (testOption(options, SHOW_TYPE) && !paramter.getContainingFile().getLanguage().isKindOf(JavaScriptSupportLoader.ECMA_SCRIPT_L4)) {
      options &= ~SHOW_TYPE;
      options |= SHOW_NAME;
    }

    StringBuilder text = new StringBuilder();
    // An ActionScript rest parameter is shown as "Array" rather than its declared type, in both
    // type positions.
    if (testOption(options, SHOW_TYPE) && !testOption(options, 4)) {
      if (paramter.isRest() && DialectDetector.isActionScript(paramter)) {
        text.append("Array");
      } else {
        text.append(formatType(paramter.getType(), options, paramter));
          }
        }
    if (testOption(options, SHOW_NAME)) {
          // Separates a leading type from the name, as in "int count"; the trailing form gives
          // "count:int" without spaces.
          appendSpaceIfNeeded(text);
          text.append(paramter.getName());
        }
    if (testAll(options, SHOW_TYPE, 4)) {
          text.append(':');
      if (paramter.isRest() && DialectDetector.isActionScript(paramter)) {
        text.append("Array");
      } else {
        text.append(formatType(paramter.getType(), options, paramter));
          }
        }
    return text.toString();
  }

  @Nullable
  private static String getReturnType(@NotNull JSFunction method, int options) {
    // A setter's type is the type of its first parameter, and a setter without parameters has
    // none. Constructors also return null, so they never show a type.
    if (method.getKind() == JSFunction.FunctionKind.SETTER) {
      if (method.getParameterList() != null && method.getParameters().length > 0) {
        return formatType(method.getParameters()[0].getType(), options, method);
      }
      return null;
    }
    else if (method.getKind() == JSFunction.FunctionKind.CONSTRUCTOR) {
      return null;
    }
    else {
      final JSType returnType = method.getReturnType();
      return formatType(returnType, options, method);
    }
  }

  @Nullable
  private static String getType(@NotNull JSTypeDeclarationOwner field, int options) {
    return formatType(field.getJSType(), options, field);
  }

  @Nullable
  private static String formatType(@Nullable JSType type, int options, PsiElement context) {
    if (type != null) {
      final String typeName = type.getTypeText();
      // Bit 8192 keeps the full type text; otherwise the text is shortened through
      // getShortTypeName. A missing type is shown as "*".
      return testOption(options, 8192) ? typeName: JSResolveUtil.getShortTypeName(typeName, true);
    }

    return "*";
  }

  @Nullable
  public static Icon getPropertyIcon(@NotNull JSFunction method, boolean getterAndSetterMerged) {
    // A function without an attribute list counts as non-static.
    final boolean isStatic = method.getAttributeList() != null &&
                             method.getAttributeList().hasModifier(JSAttributeList.ModifierType.STATIC);
    if (method.getKind() == JSFunction.FunctionKind.GETTER) {
      // When merging is requested and the containing class also declares a setter with the same
      // name, the getter gets the read-write icon. Functions that are neither getters nor setters
      // get null.
      if (getterAndSetterMerged && JSUtils.getMemberContainingClass(method) != null && JSUtils.getMemberContainingClass(method).
                                                                      findFunctionByNameAndKind(method.getName(), JSFunction.FunctionKind.SETTER) != null) {
        return isStatic ? AllIcons.Nodes.PropertyReadWriteStatic : AllIcons.Nodes.PropertyReadWrite;
      } else {
        return isStatic ? AllIcons.Nodes.PropertyReadStatic : AllIcons.Nodes.PropertyRead;
      }
    } else if (method.getKind() == JSFunction.FunctionKind.SETTER) {
      return isStatic ? AllIcons.Nodes.PropertyWriteStatic : AllIcons.Nodes.PropertyWrite;
    }
    return null;
  }

  public static String formatVisibility(JSAttributeList.AccessType type, @Nullable PsiElement context) {
    String visibilityKeyword = JSVisibilityUtil.accessTypeToKeyword(type);
    // Access types without a keyword yield "" with no bundle lookup; others use the key
    // "javascript.visibility." plus the keyword.
    if (StringUtil.isEmpty(visibilityKeyword)) return "";
    return JSBundle.message("javascript.visibility." + visibilityKeyword);
  }

  public static String formatVisibility(JSAttributeList.AccessType type) {
    return formatVisibility(type, null);
  }

  public static String formatVisibility(@NotNull final PsiElement element) {
    // Precondition: element must be a JSAttributeListOwner with a non-null attribute list, or the
    // cast or call fails.
    return formatVisibility(((JSAttributeListOwner)element).getAttributeList().getAccessType(), element);
  }

  public static String getFunctionLongDescription(final JSFunction jsFunction, boolean includeParent, boolean htmlEmphasize, @Nullable JSClass parentClassOverride) {
        // Long descriptions show the name and parameters but no types.
        int options = SHOW_NAME | SHOW_PARAMETERS;

        boolean isMethod = JSUtils.getMemberContainingClass(jsFunction) != null; 
        // Only class members get the "Class." prefix inside the name; for other functions the
        // class is named in the message text further down.
        if (includeParent && isMethod) {
      options |= 4096;
        }
        
    String name = formatMethod(jsFunction, options, 2, parentClassOverride);
        if (htmlEmphasize) {
          name = StringUtil.htmlEmphasize(name);
        }
        if (isMethod) {
          // The message key follows the kind: getters and setters read as properties, constructors
          // as constructors, everything else as methods.
          if (jsFunction.getKind() == JSFunction.FunctionKind.GETTER || jsFunction.getKind() == JSFunction.FunctionKind.SETTER) {
            return JSBundle.message("property.description", name);
          } else if (jsFunction.getKind() == JSFunction.FunctionKind.CONSTRUCTOR) {
            return JSBundle.message("constructor.description", name);
          }
          return JSBundle.message("method.description", name);
        } else {
          if (includeParent) {
        // A class resolved here is named with SHOW_NAME only, so it is never qualified.
        JSClass clazz = parentClassOverride != null ? parentClassOverride : JSResolveUtil.getClassOfContext(jsFunction);
        if (clazz != null) {
          String className = formatClass(clazz, SHOW_NAME);
              if (htmlEmphasize)
                className = StringUtil.htmlEmphasize(className);
              return JSBundle.message("function.in.class.description", name, className);
            }
          }
      // This check runs only when no enclosing class was reported, so a file-local function found
      // inside a class keeps the in-class message.
      if (JSResolveUtil.isFileLocalSymbol(jsFunction)) {
        return JSBundle.message("inner.function.description", name);
      }

      return JSBundle.message("function.description", name);
      }
    }

  public static String getVariableLongDescription(final JSVariable jsVariable, boolean includeParent, boolean htmlEmphasize, @Nullable JSClass parentClassOverride) {
        // Variables are described by name only, without type.
        int options = SHOW_NAME;

        boolean isField = JSUtils.getMemberContainingClass(jsVariable) != null;
        if (includeParent && isField) {
          options |= 4096;
        }

    String name = formatField(jsVariable, options, parentClassOverride);
        if (htmlEmphasize) {
          name = StringUtil.htmlEmphasize(name);
        }
        if (isField) {
          // Class members choose only between the constant and field keys, whatever their file
          // locality.
          return JSBundle.message(jsVariable.isConst() ? "constant.description" : "field.description", name);
        } else {
          if (includeParent) {
        JSClass clazz = parentClassOverride != null ? parentClassOverride : JSResolveUtil.getClassOfContext(jsVariable);
        if (clazz != null) {
          String className = formatClass(clazz, SHOW_NAME);
              if (htmlEmphasize)
                className = StringUtil.htmlEmphasize(className);
          return JSBundle.message(jsVariable.isConst() ? "constant.in.class.description" : "variable.in.class.description", name,
                          className);
            }
          }
          String key;
          // The parameter check comes first, so a parameter always gets the parameter key, even if
          // it is constant or file-local.
          if (jsVariable instanceof JSParameter) {
            key = "parameter.description";
          } else if (JSResolveUtil.isFileLocalSymbol(jsVariable)) {
            key = jsVariable.isConst() ? "inner.constant.description" : "inner.variable.description";
          } else {
            key = jsVariable.isConst() ? "constant.description" : "variable.description";
          }
          return JSBundle.message(key, name);
        }
    }

    public static String formatPackage(String packageName) {
        // An empty name gives the top-level message. A null name throws, because length() is
        // called on it.
        return packageName.length() > 0 ? JSBundle.message("package.description", packageName) :
      JSBundle.message("top.level.package");
    }

  /**
   * Returns the sibling directly after the last run of elements that skipFilter accepts, or that
   * last accepted element itself if nothing follows it. skipFilter may be passed null when
   * siblings run out, and it must reject null, or the next getNextSibling call fails.
   */
  public static PsiElement findInsertionPlaceStartingFrom(PsiElement anchorElement,
                                                          boolean skipFirstWhitespace,
                                                          Function<PsiElement, Boolean> skipFilter) {
    // When the start is whitespace and the sibling after it passes the filter, the walk starts
    // from that sibling instead.
    if (skipFirstWhitespace && anchorElement instanceof PsiWhiteSpace) {
      final PsiElement anchorNextSibling = anchorElement.getNextSibling();
      if (skipFilter.fun(anchorNextSibling)) {
        anchorElement = anchorNextSibling;
      }
    }
    PsiElement nextSibling;
    while (true) {
      nextSibling = anchorElement.getNextSibling();
      PsiElement whiteSpaceSkipper = nextSibling;
      // Looks past a single whitespace sibling, so accepted elements separated by whitespace are
      // still chained.
      if (whiteSpaceSkipper instanceof PsiWhiteSpace) whiteSpaceSkipper = whiteSpaceSkipper.getNextSibling();
      if (skipFilter.fun(whiteSpaceSkipper)) {
        anchorElement = whiteSpaceSkipper;
      } else {
        break;
      }
    }

    // For siblings A, ws, B (accepted), ws2, C (rejected), the loop stops at C with nextSibling
    // ws2, which is returned. If B were last, nextSibling would be null and B itself would be
    // returned.
    if (nextSibling != null) anchorElement = nextSibling;
    return anchorElement;
  }
}
