/*
 * Builds code-completion entries for JavaScript symbols and works out how each one is shown and
 * inserted. createPrioritizedLookupItem makes an anonymous LookupItem whose renderElement calls
 * the private helpers for the icon, the type column, the strikeout and the tail text. Its
 * handleInsert can add the package prefix after the name is inserted. Its equals and hashCode
 * treat two qualified elements as one entry when their qualified names match. The priority passed
 * in decides whether an item is created at all and whether its full details are rendered.
 */
package com.intellij.lang.javascript.completion;

import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementPresentation;
import com.intellij.codeInsight.lookup.LookupItem;
import com.intellij.icons.AllIcons;
import com.intellij.javascript.JSParameterInfoHandler;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.index.JSIndexEntry;
import com.intellij.lang.javascript.index.JSItemPresentation;
import com.intellij.lang.javascript.index.JSNamedElementIndexItem;
import com.intellij.lang.javascript.index.JSNamedElementProxy;
import com.intellij.lang.javascript.index.JavaScriptIndex;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSNamespaceDeclaration;
import com.intellij.lang.javascript.psi.ecmal4.JSPackageStatement;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.ecmal4.XmlBackedJSClass;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.primitives.JSVoidType;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.navigation.ItemPresentation;
import com.intellij.navigation.NavigationItem;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.Iconable;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiReference;
import com.intellij.ui.RowIcon;
import com.intellij.util.PlatformIcons;
import com.intellij.util.ui.EmptyIcon;

import javax.swing.Icon;

import org.jetbrains.annotations.Nullable;

public class JSLookupUtilImpl {
  /**
   * Priorities at or below 1 count as unprioritised: getTypeHint then skips type lookup, and
   * willCreateLookupElement drops them during smart completion. The derived values are
   * MAX_PRIORITY 5, conditional-compilation constants 4 and neighbour references 7, which is above
   * MAX_PRIORITY.
   */
  private static final int MY_LAST_VALUE_WITHOUT_PRIORITY = 1;
  public final static int MAX_PRIORITY = MY_LAST_VALUE_WITHOUT_PRIORITY + 4;
  public final static int CONDITIONAL_COMPILATION_CONSTANTS_PRIORITY = MY_LAST_VALUE_WITHOUT_PRIORITY + 3;
  public final static int NEIGHBOUR_REFERENCES_PRIORITY = MY_LAST_VALUE_WITHOUT_PRIORITY + 6;

  /**
   * Picks the type-column text by element kind, but only when priority is above 1. For lower
   * priorities, or when a typed branch finds NO_TYPE, it falls through to "" for navigation items
   * and "HTMLElement" otherwise; a null element also gets "HTMLElement".
   */
  private static String getTypeHint(final PsiElement element, float priority) {
    if (priority > MY_LAST_VALUE_WITHOUT_PRIORITY) {
      if (element instanceof JSFunction) {
        JSFunction fun = (JSFunction)element;
        JSType type = fun.getReturnType();

        // A setter declares a void return, so the type shown comes from its set accessor, unless
        // that lookup also yields NO_TYPE.
        if (type instanceof JSVoidType && fun.isSetProperty()) {
          JSType typeFromSetAccessor = JSResolveUtil.getTypeFromSetAccessor(fun);
          if (typeFromSetAccessor != JSType.NO_TYPE) type = typeFromSetAccessor;
        }
        if (type != JSType.NO_TYPE) {
          return type.getTypeText(JSType.TypeTextFormat.PRESENTABLE);
        }
      } else if (element instanceof JSVariable) {
        JSType type = ((JSVariable)element).getType();
        if (type != JSType.NO_TYPE) {
          return type.getTypeText(JSType.TypeTextFormat.PRESENTABLE);
        }
      }
      else if (element instanceof JSNamedElementProxy) {
        // Index proxies keep their type as a string, so it is rebuilt into a JSType only to get
        // its presentable text.
        String typeString = JSIndexEntry.getElementType((PsiNamedElement)element);
        if (typeString != null) {
          JSType type = JSTypeUtils.createType(
            typeString,
            null,
            false
          );
          return type.getTypeText(JSType.TypeTextFormat.PRESENTABLE);
        }
      }
      else if (element instanceof JSClass || element instanceof JSNamespaceDeclaration) {
        // Classes and namespaces show the name of their containing file in the type column instead
        // of a type.
        return JSItemPresentation.getFileName(element.getContainingFile());
      }
    }


    if (element instanceof NavigationItem) return "";
    return "HTMLElement";
  }

  /**
   * Accepts null: a null element or one with no containing file is not predefined.
   */
  private static boolean isPredefined(PsiElement element) {
    final PsiFile containingFile = element != null ? element.getContainingFile():null;
    return containingFile != null && JavaScriptIndex.isFromPredefinedFile(containingFile);
  }

  @Nullable
  private static String getPackageLocationString(JSQualifiedNamedElement elt) {
    final PsiElement parent = JSResolveUtil.findParent(elt);
    if (parent instanceof JSPackageStatement || parent instanceof JSFile || elt instanceof XmlBackedJSClass) {
      String qName = elt.getQualifiedName();

      if (qName != null) {
        String packageName = StringUtil.getPackageName(qName);
        if (packageName.length() > 0) {
          return " ("+packageName+")";
        }
      }
    }

    if (parent instanceof JSFile) {
      return getLocationStringFromPresentation(elt);
    }
    return null;
  }

  /**
   * With ecma set, the element's own icon is returned unchanged. Otherwise the result is a
   * two-slot row holding the element icon and a browser marker. Anything that is not a JSElement,
   * null included, gets the XML tag icon.
   */
  private static Icon getIcon(PsiElement element, @Iconable.IconFlags int flags, boolean ecma) {

    Icon originalIcon;

    if (element instanceof JSElement) {
      originalIcon = element.getIcon(flags);
    } else {
      originalIcon = PlatformIcons.XML_TAG_ICON;
    }

    if (ecma) {
      return originalIcon;
    }

    // Pads a plain icon into a two-slot row with an empty icon, so the first slot of every
    // non-ecma row has the same width.
    if (!(originalIcon instanceof RowIcon)) {
      final Icon oldOriginalIcon = originalIcon;
      originalIcon = new RowIcon(2);
      ((RowIcon)originalIcon).setIcon(oldOriginalIcon, 0);

      ((RowIcon)originalIcon).setIcon(getEmptyIcon(), 1);
    }

    final RowIcon icon = new RowIcon(2);
    icon.setIcon(originalIcon, 0);
    Icon browserIcon = getEmptyIcon();

    // Only predefined index proxies get a browser marker. The checks run Gecko, then IE, then
    // Opera, so a symbol flagged for more than one browser shows the first match.
    if (element instanceof JSNamedElementProxy && isPredefined(element)) {
      JSNamedElementIndexItem indexItem = ((JSNamedElementProxy)element).getIndexItem();

      if (indexItem.isGeckoSpecificSymbol()) {
        browserIcon = AllIcons.Xml.Browsers.Firefox16;
      } else if (indexItem.isIESpecificSymbol()) {
        browserIcon = AllIcons.Xml.Browsers.Explorer16;
      } else if (indexItem.isOperaSpecificSymbol()) {
        browserIcon = AllIcons.Xml.Browsers.Opera16;
      }
    }

    icon.setIcon(browserIcon, 1);

    return icon;
  }

  /**
   * Tries three sources in order: a function signature, the package location, and then the
   * presentation location of the element, or of its index proxy when one is found.
   */
  private static String getTailText(final PsiElement _element, boolean withSignature) {
    PsiElement element = _element;
    PsiElement possibleFunction = JSUtils.calculatePossibleFunction(element, withSignature);

    if (possibleFunction instanceof JSFunction) {
      String s = getFunctionTailText(((JSFunction)possibleFunction), true);
      if (s != null) return s;
    }

    if (element instanceof JSQualifiedNamedElement) {
      String packageLocationString = getPackageLocationString(((JSQualifiedNamedElement) element));
      if (packageLocationString != null) return packageLocationString;
    }

    if (element instanceof JSNamedElement && !(element instanceof JSClass)) {
      PsiFile file = element.getContainingFile();

      if (file != null) {
        final PsiElement proxy =
          JavaScriptIndex.getInstance(file.getProject()).findSymbolByFileAndNameAndOffset(
            file,
            ((JSNamedElement)element).getName(),
            element.getTextOffset()
          );

        // Swaps in the index symbol found at the same file, name and offset, so the location comes
        // from the index presentation. Classes skip this step.
        if (proxy instanceof NavigationItem) element = proxy;
      }
    }

    return getLocationStringFromPresentation(((NavigationItem)element));
  }

  @Nullable
  public static String getFunctionTailText(final JSFunction function, boolean withLocation) {
    JSParameterList parameterList = function.getParameterList();

    if (parameterList != null && !function.isGetProperty() && !function.isSetProperty()) {
      final StringBuilder result = new StringBuilder();
      result.append("(");

      for(JSParameter parameter:parameterList.getParameters()) {
        // The buffer holds only "(" before the first parameter, so a length above 1 means a
        // previous entry needs a separator.
        if (result.length() > 1) result.append(", ");

        result.append(JSParameterInfoHandler.getSignatureForParameter(parameter));
      }

      result.append(")");

      if (withLocation) {
        String packageLocationString = getPackageLocationString(function);
        if (packageLocationString != null) result.append(packageLocationString);
      }
      return result.toString();
    }
    return null;
  }

  /**
   * Never returns null: the result is the location with a leading space, or "" when no
   * presentation or location exists.
   */
  private static String getLocationStringFromPresentation(NavigationItem element) {
    final ItemPresentation presentation = element.getPresentation();

    if (presentation != null) {
      String locationString = presentation.getLocationString();

      if (locationString != null) return " " + locationString;
    }
    return "";
  }

  /**
   * Items with priority above 1 are always created; lower ones are created only when smart
   * completion is not running.
   */
  public static boolean willCreateLookupElement(final float priority) {
    return priority > MY_LAST_VALUE_WITHOUT_PRIORITY || !JSCompletionContributor.getInstance().isDoingSmartCodeCompleteAction();
  }

  /**
   * A generic signature is rendered as "Vector.<" plus the shortened element type plus ">". The
   * element type is shortened by the same rules. A plain name keeps the text after its last dot,
   * so "a.b.Foo" gives "Foo", and a name with no dot stays whole. Names containing any of <[(={
   * are returned unchanged.
   */
  public static String getShortName(String qName) {
    final JSResolveUtil.GenericSignature signature = JSResolveUtil.extractGenericSignature(qName);

    String textToRender;

    if (signature != null) {
      textToRender = "Vector.<" + getShortName(signature.genericType) + ">";
    } else if (!StringUtil.containsAnyChar(qName,"<[(={")) {
      textToRender = qName.substring(qName.lastIndexOf('.') + 1);
    } else {
      // TODO: shorten other parameters as well
      textToRender = qName;
    }
    return textToRender;
  }

  /**
   * The nested holder creates the empty icon only when getEmptyIcon is first called. It is sized
   * like the class icon so padded slots line up with real icons.
   */
  private static class IconHolder {
    private final static Icon ourEmptyIcon = new EmptyIcon(PlatformIcons.CLASS_ICON.getIconWidth(), PlatformIcons.CLASS_ICON.getIconHeight());
  }

  private static Icon getEmptyIcon() {
    return IconHolder.ourEmptyIcon;
  }

  /**
   * Returns null when the priority is filtered out, and checks for cancellation before building.
   * The lookup object is the element, or the name when the element is null. The name is also the
   * presentable text, and items from a class are shown in bold.
   */
  @Nullable
  public static LookupElement createPrioritizedLookupItem(@Nullable final PsiElement value,
                                                    final String name,
                                                    final int priority,
                                                    final boolean fromClass,
                                                    final boolean ecma) {
    if (!willCreateLookupElement(priority)) {
      return null;
    }
    ProgressManager.checkCanceled();
    final LookupItem<Object> item = new LookupItem<Object>(value != null ? value : name, name) {
      @Override
      public void renderElement(LookupElementPresentation presentation) {
        presentation.setItemText(getPresentableText());

        // Full details are computed only for priorities of 5 and above or when the presentation is
        // real; other rendering passes set just the item text.
        if (priority >= JSLookupUtilImpl.MAX_PRIORITY || presentation.isReal()) {
          presentation.setIcon(JSLookupUtilImpl.getIcon(value, 1, ecma));
          presentation.setTypeText(JSLookupUtilImpl.getTypeHint(value, priority));
          presentation.setStrikeout(JSDocumentationUtils.isDeprecated(value));
          // Only an actual element gets tail text; name-only items show none.
          if (value != null) {
            presentation.setTailText(JSLookupUtilImpl.getTailText(value, true), false);
          }
          presentation.setItemTextBold(isBold());
        }
      }

      @Override
      public void handleInsert(InsertionContext context) {
        // Name-only items, whose object is a String, use the default insertion.
        Object object = super.getObject();
        if (!(object instanceof PsiElement)) {
          super.handleInsert(context);
          return;
        }
        PsiElement element = (PsiElement)object;
        String qName = element instanceof JSQualifiedNamedElement
                       ? ((JSQualifiedNamedElement)element).getQualifiedName()
                       : null;
        PsiFile file = context.getFile();

        boolean doQualify = false;
        String packageName = null;

        // Qualifies only when the qualified name has a non-empty package and the FORCE_QUALIFY
        // attribute is set. packageName is assigned inside this condition and reused below.
        if (qName != null && (packageName = StringUtil.getPackageName(qName)).length() > 0 && getAttribute(
            FORCE_QUALIFY) != null) {
          doQualify = true;
        }
        // The name is inserted first, and the document is then committed so the PSI includes it.
        // The reference is looked up one character before the caret, at the end of the inserted
        // text.
        super.handleInsert(context);
        if (doQualify) {
          Editor editor = context.getEditor();

          PsiDocumentManager.getInstance(context.getProject()).commitDocument(editor.getDocument());
          PsiReference ref = file.findReferenceAt(editor.getCaretModel().getOffset() - 1);

          if (ref != null) {
            TextRange refRange = ref.getRangeInElement();
            TextRange elementRange = ref.getElement().getTextRange();

            // The prefix goes at the element start plus the reference's start inside the element.
            // For example, an element at 100 with a reference starting at 0 gets "a.b." inserted
            // at 100.
            editor.getDocument().insertString(elementRange.getStartOffset() + refRange.getStartOffset(), packageName + ".");
          }
        }
      }

      @Override
      public boolean equals(final Object o) {
        // Entries match only if they are the same class and have the same lookup strings. Then
        // qualified elements compare by qualified name, and anything else compares by its object.
        if (getClass() != o.getClass()) return false;
        if (!Comparing.equal(getAllLookupStrings(), ((LookupItem)o).getAllLookupStrings())) return false;
        final Object object1 = getObject();
        final Object object2 = ((LookupItem)o).getObject();
        if (object1 instanceof JSQualifiedNamedElement && object2 instanceof JSQualifiedNamedElement) {
          return Comparing.equal(((JSQualifiedNamedElement)object1).getQualifiedName(),
                                 ((JSQualifiedNamedElement)object2).getQualifiedName());
        }
        return Comparing.equal(object1, object2);
      }

      @Override
      public int hashCode() {
        Object object = getObject();

        // Qualified elements hash on their qualified name alone, with null treated as "", so
        // entries that equals joins by name share a hash. Other objects combine the object hash
        // with the lookup strings.
        return object instanceof JSQualifiedNamedElement ?
               StringUtil.notNullize(((JSQualifiedNamedElement)object).getQualifiedName()).hashCode()
                                        :
                (object.hashCode() + 31 * getAllLookupStrings().hashCode());
      }
    };

    // setPriority returns the item, which allows the presentable text to be chained on.
    item.setPriority(priority).setPresentableText(name);

    if (fromClass) item.setBold();
    return item;
  }
}
