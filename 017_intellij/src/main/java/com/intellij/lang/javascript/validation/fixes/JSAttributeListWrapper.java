/*
 * Builds the modifier and metadata prefix of a JavaScript, ActionScript or TypeScript declaration
 * from its current attribute list plus pending overrides, and can write the result back into the
 * PSI tree. Callers first record changes with the override, add and remove methods, then call
 * computeText or applyTo. Overrides win over the wrapped list; where none is set, values fall back
 * to the list's stub or its parsed modifiers. applyTo parses the computed text into a dummy
 * declaration, takes that declaration's attribute list, copies the old decorators into it, and
 * puts it where the old list was.
 */
package com.intellij.lang.javascript.validation.fixes;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.ES6Decorator;
import com.intellij.lang.javascript.psi.ecmal4.JSAttribute;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeNameValuePair;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSConditionalCompileVariableReference;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.lang.javascript.psi.stubs.JSAttributeListStub;
import com.intellij.lang.javascript.refactoring.JSVisibilityUtil;
import com.intellij.lang.typescript.formatter.TypeScriptCodeStyleSettings;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.Function;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Helper for creating/modifying JSAttributeList's.
 */
public class JSAttributeListWrapper {

  /**
   * The array order is the order computeText writes modifier keywords. OVERRIDE is listed but
   * skipped in that loop, because it is written earlier, before the access keyword.
   */
  public static final JSAttributeList.ModifierType[] MODIFIERS = {
    JSAttributeList.ModifierType.EXPORT,
    JSAttributeList.ModifierType.DECLARE,
    JSAttributeList.ModifierType.CONST,
    JSAttributeList.ModifierType.OVERRIDE,
    JSAttributeList.ModifierType.VIRTUAL,
    JSAttributeList.ModifierType.STATIC,
    JSAttributeList.ModifierType.ABSTRACT,
    JSAttributeList.ModifierType.READONLY,
    JSAttributeList.ModifierType.FINAL,
    JSAttributeList.ModifierType.NATIVE,
    JSAttributeList.ModifierType.DYNAMIC,
    JSAttributeList.ModifierType.ASYNC
  };


  /**
   * Null when the owner has no attribute list; every fallback then reads as absent.
   */
  @Nullable private final JSAttributeList myAttributeList;
  /**
   * Access override, namespace override and the null-access flag act as one choice:
   * overrideAccessType and overrideNamespace each clear the other two, while removeAccessModifier
   * only sets its flag, which then wins in both getters.
   */
  @Nullable private JSAttributeList.AccessType myAccessTypeOverride;
  /**
   * An explicit true or false per modifier; a missing key means the original list decides.
   */
  private final Map<JSAttributeList.ModifierType, Boolean> myModifiers = new HashMap<JSAttributeList.ModifierType, Boolean>();
  @Nullable private String myNamespace;
  /**
   * Appended after the original attributes, in the order they were added.
   */
  private final List<Attribute> myAdditionalAttributes = new ArrayList<Attribute>();
  /**
   * Drops only the original bracketed attributes and the readonly check for parameters; modifiers
   * and access still fall back to the original list.
   */
  private boolean myRemoveOriginalAttributes;
  private boolean myNullAccessModifier;

  /**
   * The reference text is copied verbatim into the output, after the bracketed attributes.
   */
  @Nullable
  private String getConditionalCompileVariableReference() {
    if (myAttributeList == null) return null;
    final JSConditionalCompileVariableReference ref = myAttributeList.getConditionalCompileVariableReference();
    return ref != null ? ref.getText() : null;
  }

  public JSAttributeListWrapper(@NotNull JSAttributeListOwner attributeListOwner) {
    this(attributeListOwner.getAttributeList());
  }

  public JSAttributeListWrapper(@Nullable JSAttributeList attributeList) {
    myAttributeList = attributeList;
  }

  public void overrideAccessType(@NotNull JSAttributeList.AccessType accessTypeOverride) {
    myAccessTypeOverride = accessTypeOverride;
    myNamespace = null;
    myNullAccessModifier = false;
  }

  public void overrideNamespace(@NotNull String namespace) {
    myNamespace = namespace;
    myAccessTypeOverride = null;
    myNullAccessModifier = false;
  }

  public void removeAccessModifier() {
    myNullAccessModifier = true;
  }

  /**
   * Precedence is null-access flag, then the access override, then a namespace override (which
   * hides the original access), then the original explicit access.
   */
  @Nullable
  private JSAttributeList.AccessType getAccessType() {
    if (myNullAccessModifier) return null;
    if (myAccessTypeOverride != null) return myAccessTypeOverride;
    if (myNamespace != null) return null;
    return myAttributeList != null ? myAttributeList.getExplicitAccessType() : null;
  }

  /**
   * Mirrors getAccessType, so at most one override source is live at a time.
   */
  @Nullable
  private String getNamespace() {
    if (myNullAccessModifier) return null;
    if (myNamespace != null) return myNamespace;
    if (myAccessTypeOverride != null) return null;
    return myAttributeList != null ? myAttributeList.getNamespace_2() : null;
  }

  /**
   * Recorded overrides come first; otherwise the stub is read when present, and the explicit
   * modifier in the tree only when there is no stub.
   */
  private boolean hasModifier(final JSAttributeList.ModifierType modifierType) {
    final Boolean flag = myModifiers.get(modifierType);
    if (flag != null) return flag;
    if (myAttributeList == null) return false;

    final JSAttributeListStub stub = (JSAttributeListStub) myAttributeList.getStub();
    return stub != null ? stub.hasModifier(modifierType) : myAttributeList.hasExplicitModifier(modifierType);
  }

  public void overrideModifier(JSAttributeList.ModifierType modifierType, boolean exists) {
    myModifiers.put(modifierType, exists);
  }

  /**
   * If valueName is null the attribute prints as [name("value")], otherwise as
   * [name(valueName="value")].
   */
  public void addAttribute(String name, String valueName, String value) {
    myAdditionalAttributes.add(new Attribute(name, Collections.singletonList(Pair.create(valueName, value))));
  }

  private List<Attribute> getAttributes() {
    final List<Attribute> result = new ArrayList<Attribute>();
    if (myAttributeList != null && !myRemoveOriginalAttributes) {
      result.addAll(ContainerUtil.map(myAttributeList.getAttributes(), ATTRIBUTE_MAPPER));
    }
    result.addAll(myAdditionalAttributes);
    return result;
  }

  public String computeText(@NotNull final JSAttributeListOwner targetElement, @Nullable final DialectOptionHolder dialectOptionHolder) {
    return computeText(targetElement, dialectOptionHolder, false);
  }

  /**
   * Output order is bracketed attributes, conditional compile reference, override, then access
   * keyword or namespace, then the other modifiers, then an optional trailing '#'. For example, an
   * attribute with pairs (name,"x") and (type,"y") plus static gives [Event(name="x",type="y")]
   * static.
   */
  public String computeText(@NotNull final JSAttributeListOwner targetElement,
                            @Nullable final DialectOptionHolder dialectOptionHolder,
                            boolean isForNewClassMember) {
    final StringBuilder result = new StringBuilder();
    for (Attribute attribute : getAttributes()) {
      appendWithSpace(result, "[");
      result.append(attribute.name);

      if (attribute.getSimpleValue() != null) {
        result.append("(\"").append(attribute.getSimpleValue()).append("\")");
      } else if (!attribute.nameValuePairs.isEmpty()) {
        result.append("(");
        for (int i = 0; i < attribute.nameValuePairs.size(); i++) {
          if (i > 0) {
            result.append(",");
          }
          final Pair<String, String> value = attribute.nameValuePairs.get(i);
          result.append(value.first).append("=\"").append(value.second).append("\"");
        }
        result.append(")");
      }
      result.append("]");
    }
    final String compileVariableReference = getConditionalCompileVariableReference();
    if (compileVariableReference != null) {
      appendWithSpace(result, compileVariableReference);
    }
    if (hasModifier(JSAttributeList.ModifierType.OVERRIDE)) {
      appendWithSpace(result, JSAttributeList.ModifierType.OVERRIDE.keyword);
    }

    JSAttributeList.AccessType accessType = getAccessType();
    boolean sharpMarker = false;
    // With no access type, TypeScript falls back to PUBLIC, so needClassAccessKeyword decides
    // whether "public" is written, and the namespace branch is skipped.
    if (accessType == null && dialectOptionHolder != null && dialectOptionHolder.isTypeScript) {
      accessType = JSAttributeList.AccessType.PUBLIC;
    }

    if (accessType != null) {
      // The # form is used only when the original list itself was explicitly private and the
      // dialect supports # names. No "private" keyword is written then.
      if (accessType == JSAttributeList.AccessType.PRIVATE &&
          dialectOptionHolder != null &&
          dialectOptionHolder.hasFeature(JSLanguageFeature.PRIVATE_SHARP_SYNTAX) &&
          myAttributeList != null &&
          myAttributeList.getExplicitAccessType() == accessType) {
        // marker appended after the modifiers, consumed by applyTo to emit a #-prefixed private member name
        sharpMarker = true;
      } else if (needClassAccessKeyword(accessType, targetElement, dialectOptionHolder, isForNewClassMember)) {
        final String s = JSVisibilityUtil.getVisibilityKeyword(accessType);
        if (!StringUtil.isEmpty(s)) {
          appendWithSpace(result, s);
        }
      }
    } else {
      // A namespace is written only when no access type applies.
      final String ns = getNamespace();
      if (ns != null) {
        appendWithSpace(result, ns);
      }
    }

    for (JSAttributeList.ModifierType modifier : MODIFIERS) {
      if (modifier != JSAttributeList.ModifierType.OVERRIDE && hasModifier(modifier)) {
        appendWithSpace(result, modifier.keyword);
      }
    }
    // Appended with no space as the last character, so applyTo can find it with endsWith and strip
    // it.
    if (sharpMarker) {
      result.append("#");
    }
    return result.toString();
  }

  /**
   * Dialects without visibility modifiers get no keyword. Otherwise ECMA4 always writes one, and a
   * non-public access is always written. For public, shouldAddPublicModifier decides.
   */
  private boolean needClassAccessKeyword(@NotNull final JSAttributeList.AccessType accessType,
                                         @NotNull final JSAttributeListOwner targetElement,
                                         @Nullable DialectOptionHolder dialectOptionHolder,
                                         boolean isForNewClassMember) {
    if (!DialectDetector.hasFeature(dialectOptionHolder, JSLanguageFeature.VISIBILITY_MODIFIERS)) return false;

    return dialectOptionHolder.isECMA4 ||
           accessType != JSAttributeList.AccessType.PUBLIC ||
           shouldAddPublicModifier(dialectOptionHolder, targetElement, isForNewClassMember);
  }

  /**
   * Only TypeScript ever gets an explicit public here, and never after removeAccessModifier.
   */
  private boolean shouldAddPublicModifier(@Nullable DialectOptionHolder dialectOptionHolder,
                                          @NotNull JSAttributeListOwner targetElement,
                                          boolean isForNewClassMember) {
    if (dialectOptionHolder == null || !dialectOptionHolder.isTypeScript) return false;
    if (myNullAccessModifier) return false;

    // A parameter gets public unless the original list is kept and already carries readonly.
    if (targetElement instanceof JSParameter) {
      return myAttributeList == null || (myRemoveOriginalAttributes || !myAttributeList.hasModifier(JSAttributeList.ModifierType.READONLY));
    }
    else {
      // A new member follows the USE_PUBLIC_MODIFIER code style setting; an existing member keeps
      // public only if it already had it written.
      if (isForNewClassMember) {
        return TypeScriptCodeStyleSettings.getTypeScriptSettings(targetElement).USE_PUBLIC_MODIFIER;
      }
      else {
        return myAttributeList != null && myAttributeList.getExplicitAccessType() == JSAttributeList.AccessType.PUBLIC;
      }
    }
  }

  public void removeOriginalAttributes() {
    myRemoveOriginalAttributes = true;
  }

  public void applyTo(@NotNull final JSAttributeListOwner targetElement) {
    applyTo(targetElement, false);
  }

  /**
   * The dialect is taken from the target element, so the same wrapper can give different text for
   * different targets.
   */
  public void applyTo(@NotNull final JSAttributeListOwner targetElement, boolean isForNewClassMember) {
    final JSAttributeList attributeList = targetElement.getAttributeList();
    JSLanguageDialect languageDialect = DialectDetector.languageDialectOfElement(targetElement);
    DialectOptionHolder dialectOptionHolder = languageDialect != null ? languageDialect.getOptionHolder() : null;
    String text = computeText(targetElement, dialectOptionHolder, isForNewClassMember);

    JSAttributeListOwner targetAttributeListOwnerElement = targetElement;

    // A variable whose parent owns an attribute list is edited on that parent, but the old list is
    // still read from the variable itself.
    if (targetElement instanceof JSVariable && (targetElement.getParent() instanceof JSAttributeListOwner)) {
      targetAttributeListOwnerElement = (JSAttributeListOwner)targetElement.getParent();
    }

    PsiElement target;
    if (text.length() > 0) {
      // ECMA4 needs the function keyword for the dummy member to parse as a function.
      String classFunctionPrefix = languageDialect != null && languageDialect.getOptionHolder().isECMA4 ? " function " : " ";
      String sharp = "";
      // The marker is moved from the modifier text to just before the dummy name. For example,
      // "static#" becomes text "static" and parses as "static #dummy(){ }".
      if (text.endsWith("#")) {
        text = text.substring(0, text.length() - 1).trim();
        sharp = "#";
      }
      // computeText never writes get, set or generator, so they are kept by adding them to the
      // dummy's prefix.
      if (attributeList != null && attributeList.hasModifier(JSAttributeList.ModifierType.GET)) {
        classFunctionPrefix += "get ";
      }
      if (attributeList != null && attributeList.hasModifier(JSAttributeList.ModifierType.SET)) {
        classFunctionPrefix += "set ";
      }
      if (attributeList != null && attributeList.hasModifier(JSAttributeList.ModifierType.GENERATOR)) {
        classFunctionPrefix += " *";
      }
      final JSAttributeList newAttributeList = createAttributeList(targetAttributeListOwnerElement, text, classFunctionPrefix, sharp);


      copyDecorators(attributeList, newAttributeList);

      // With no list yet, the new one goes right after a leading JSDoc comment if there is one,
      // else at the owner's first child.
      if (attributeList == null) {
        final JSDocComment oldJSDocComment = PsiTreeUtil.getChildOfType(targetAttributeListOwnerElement, JSDocComment.class);
        target = oldJSDocComment != null ? oldJSDocComment.getNextSibling() : targetAttributeListOwnerElement.getFirstChild();
      }
      else {
        // An empty list is deleted, and its next sibling becomes the insertion point.
        if (attributeList.getFirstChild() == null) {
          target = attributeList.getNextSibling();
          attributeList.delete();
        }
        else {
          // Trailing whitespace is deleted with the old list, so the new list's own whitespace
          // does not double it.
          PsiElement whiteSpace = attributeList.getNextSibling();
          while (whiteSpace instanceof PsiWhiteSpace) whiteSpace = whiteSpace.getNextSibling();
          target = whiteSpace;
          targetAttributeListOwnerElement.deleteChildRange(attributeList, target.getPrevSibling());
        }
      }
      // The whitespace after the dummy list is copied along with it, to keep the new list apart
      // from the next token.
      final PsiElement whitespace = newAttributeList.getNextSibling();

      targetAttributeListOwnerElement.addRangeBefore(
        newAttributeList,
        whitespace instanceof PsiWhiteSpace ? whitespace : newAttributeList,
        target
      );

    }
    else if (attributeList != null) {
      // Empty computed text means the old list must be emptied; a list with no nodes needs no
      // change.
      if (attributeList.getNode().getChildren(null).length == 0) return;
      PsiElement before = attributeList.getFirstChild();
      final PsiElement lastChild = attributeList.getLastChild();
      final boolean isForGetter = attributeList.hasModifier(JSAttributeList.ModifierType.GET);
      final boolean isForSetter = attributeList.hasModifier(JSAttributeList.ModifierType.SET);

      JSAttributeList fakeAttributeList = null;
      // get and set live in the attribute list, so a fresh list holding only that keyword is built
      // to keep them.
      if (isForGetter || isForSetter) {
        fakeAttributeList = createAttributeList(targetAttributeListOwnerElement, isForGetter ? "get " : "set ", "", "");
      }

      // Otherwise an empty ATTRIBUTE_LIST node stands in, so decorators still have a list to live
      // in.
      if (fakeAttributeList == null) {
        fakeAttributeList = (JSAttributeList)JSChangeUtil
          .createCompositeElementWithDummyHolder(attributeList, JSStubElementTypes.ATTRIBUTE_LIST)
          .getPsi();
      }

      if (fakeAttributeList != null) {
        copyDecorators(attributeList, fakeAttributeList);
      }

      if (fakeAttributeList != null) {
        PsiElement whiteSpace = fakeAttributeList.getNextSibling();
        targetAttributeListOwnerElement.addRangeBefore(
          fakeAttributeList,
          whiteSpace instanceof PsiWhiteSpace ? whiteSpace : fakeAttributeList,
          attributeList
        );
      }

      if (before != null) {
        // A list ending in a SHARP token is deleted alone; otherwise its next sibling is deleted
        // with it.
        if (lastChild instanceof LeafPsiElement && ((LeafPsiElement)lastChild).getElementType() == JSTokenTypes.SHARP) {
          targetAttributeListOwnerElement.deleteChildRange(
            attributeList,
            attributeList);
        } else {
          targetAttributeListOwnerElement.deleteChildRange(
            attributeList,
            attributeList.getNextSibling());
        }
      }
    }
  }

  /**
   * The range grows over whitespace on both sides, so the spacing around the decorators is carried
   * over too. No origin, or no decorators, means nothing is added.
   */
  private static void copyDecorators(@Nullable JSAttributeList origin, @NotNull JSAttributeList fakeAttributeList) {
    if (origin == null) return;
    ES6Decorator[] decorators = origin.getDecorators();
    if (decorators.length == 0) return;

    PsiElement start = decorators[0];
    PsiElement end = decorators[decorators.length - 1];

    while (start.getPrevSibling() instanceof PsiWhiteSpace) {
      start = start.getPrevSibling();
    }

    while (end.getNextSibling() instanceof PsiWhiteSpace) {
      end = end.getNextSibling();
    }

    fakeAttributeList.addRange(start, end);
  }

  /**
   * Classes parse as "text class dummy {}". Export or declare members parse as a standalone "text
   * function dummy(){}", which ignores the prefix and the '#'. Other members parse as class
   * members, e.g. "private static" in ECMA4 becomes "private static function dummy(){ }". The
   * assertions throw if parsing yields no function or no attribute list.
   */
  @NotNull
  private JSAttributeList createAttributeList(@NotNull JSAttributeListOwner targetElement,
                                              String text,
                                              final String classFunctionPrefix,
                                              String sharp) {
    final boolean isModuleMember = hasModifier(JSAttributeList.ModifierType.EXPORT) || hasModifier(JSAttributeList.ModifierType.DECLARE);
    JSAttributeListOwner function;
    if (targetElement instanceof JSClass) {
      function = JSChangeUtil.createStatementPsiFromTextWithContext(text + " class dummy {}", targetElement, JSClass.class);
    } else {
      if (isModuleMember) function = JSChangeUtil.createStatementPsiFromTextWithContext(
        text + " function dummy(){}",
        targetElement, JSFunction.class
      );
      else function = JSChangeUtil.createClassMemberPsiFromTextWithContext(
        text + classFunctionPrefix + sharp + "dummy(){ }",
        targetElement, JSFunction.class
      );
    }
    return ObjectUtils.assertNotNull(ObjectUtils.assertNotNull(function).getAttributeList());
  }

  /**
   * The space goes only between items, so the result never starts with a space.
   */
  private static void appendWithSpace(final StringBuilder s, final String text) {
    if (s.length() > 0) {
      s.append(" ");
    }
    s.append(text);
  }

  /**
   * Maps a parsed name=value pair to the plain pair form used by Attribute.
   */
  private static final Function<JSAttributeNameValuePair, Pair<String, String>> VALUE_MAPPER = new Function<JSAttributeNameValuePair, Pair<String, String>>() {
    @Override
    public Pair<String, String> fun(JSAttributeNameValuePair pair) {
      return Pair.create(pair.getName(), pair.getSimpleValue());
    }
  };
  /**
   * Turns a tree attribute into the same detached form that addAttribute produces, so both print
   * the same way.
   */
  private static final Function<JSAttribute, Attribute> ATTRIBUTE_MAPPER = new Function<JSAttribute, Attribute>() {
    @Override
    public Attribute fun(JSAttribute jsAttribute) {
      return new Attribute(jsAttribute.getName(), ContainerUtil.map(jsAttribute.getValues(), VALUE_MAPPER));
    }
  };

  /**
   * A detached copy of one bracketed attribute, built from the tree or from addAttribute.
   */
  private static class Attribute {
    public final String name;
    public final List<Pair<String, String>> nameValuePairs;

    @Nullable
    public String getSimpleValue() {
      // A simple value is exactly one pair with a null name, printed as name("value") rather than
      // name(key="value").
      return nameValuePairs.size() == 1 && nameValuePairs.get(0).first == null ? nameValuePairs.get(0).second : null;
    }

    Attribute(String name, List<Pair<String, String>> nameValuePairs) {
      this.name = name;
      // Callers cannot change the pairs through this view.
      this.nameValuePairs = Collections.unmodifiableList(nameValuePairs);
    }
  }
}
