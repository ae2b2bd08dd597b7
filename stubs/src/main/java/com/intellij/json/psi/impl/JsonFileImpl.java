// Stand-in for the host: a JSON file's tree, read from its text by a small recursive-descent reader (objects, arrays,
// strings, numbers, true, false and null, and the comments, single quotes and bare names that lenient JSON allows). Each
// element keeps the text it was read from, and the tree is walked by first child and next sibling; a character that
// starts no value is skipped, so any text gives a tree.
package com.intellij.json.psi.impl;

import com.intellij.extapi.psi.PsiFileBase;
import com.intellij.json.JsonLanguage;
import com.intellij.json.psi.JsonArray;
import com.intellij.json.psi.JsonBooleanLiteral;
import com.intellij.json.psi.JsonElement;
import com.intellij.json.psi.JsonFile;
import com.intellij.json.psi.JsonObject;
import com.intellij.json.psi.JsonProperty;
import com.intellij.json.psi.JsonStringLiteral;
import com.intellij.json.psi.JsonValue;
import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

public class JsonFileImpl extends PsiFileBase implements JsonFile {
  private final String myText;
  private final List<JsonValue> myValues = new ArrayList<>();
  private int myPos;

  public JsonFileImpl(@NotNull FileViewProvider viewProvider) {
    super(viewProvider, JsonLanguage.INSTANCE);
    myText = viewProvider.getContents().toString();
    while (skipSpaceAndComments() < myText.length()) {
      if (atValue()) myValues.add(readValue(this)); else myPos++;
    }
  }

  /** The file's values are read straight from its text: it has no syntax tree. */
  @Override
  public @Nullable ASTNode getNode() {
    return null;
  }

  @Override
  public PsiElement @NotNull [] getChildren() {
    return myValues.toArray(PsiElement.EMPTY_ARRAY);
  }

  @Override
  public @Nullable PsiElement getFirstChild() {
    return myValues.isEmpty() ? null : myValues.get(0);
  }

  @Override
  public @Nullable JsonValue getTopLevelValue() {
    return myValues.isEmpty() ? null : myValues.get(0);
  }

  @Override
  public @NotNull List<JsonValue> getAllTopLevelValues() {
    return myValues;
  }

  private int skipSpaceAndComments() {
    while (myPos < myText.length()) {
      if (Character.isWhitespace(myText.charAt(myPos))) {
        myPos++;
      }
      else if (myText.startsWith("//", myPos) || myText.startsWith("/*", myPos)) {
        boolean line = myText.charAt(myPos + 1) == '/';
        int end = myText.indexOf(line ? "\n" : "*/", myPos + 2);
        myPos = end < 0 ? myText.length() : line ? end : end + 2;
      }
      else {
        break;
      }
    }
    return myPos;
  }

  /** Whether a value starts here (after spaces and comments): not at the end, nor at a closing or separating character. */
  private boolean atValue() {
    return skipSpaceAndComments() < myText.length() && "}],:".indexOf(myText.charAt(myPos)) < 0;
  }

  /** Reads the value that starts here (see atValue) and moves past it. */
  private @NotNull Value readValue(@NotNull PsiElement parent) {
    char c = myText.charAt(myPos);
    if (c == '{') {
      ObjectImpl object = new ObjectImpl(parent);
      myPos++;
      while (skipSpaceAndComments() < myText.length() && myText.charAt(myPos) != '}') {
        if (!atValue()) {
          myPos++;
          continue;
        }
        PropertyImpl property = new PropertyImpl(object);
        property.myName = readValue(property);
        if (skipSpaceAndComments() < myText.length() && myText.charAt(myPos) == ':') {
          myPos++;
          if (atValue()) property.myValue = readValue(property);
        }
        property.myEnd = (property.myValue != null ? property.myValue : property.myName).myEnd;
        object.myProperties.add(property);
      }
      return object.end(Math.min(myPos + 1, myText.length()));
    }
    if (c == '[') {
      ArrayImpl array = new ArrayImpl(parent);
      myPos++;
      while (skipSpaceAndComments() < myText.length() && myText.charAt(myPos) != ']') {
        if (atValue()) array.myValues.add(readValue(array)); else myPos++;
      }
      return array.end(Math.min(myPos + 1, myText.length()));
    }
    if (c == '"' || c == '\'') {
      int end = myPos + 1;
      while (end < myText.length() && myText.charAt(end) != c && myText.charAt(end) != '\n') {
        end += myText.charAt(end) == '\\' ? 2 : 1;
      }
      if (end < myText.length() && myText.charAt(end) == c) end++;
      return new StringImpl(parent).end(Math.min(end, myText.length()));
    }
    int end = myPos;
    while (end < myText.length() && !Character.isWhitespace(myText.charAt(end)) && "{}[],:\"'".indexOf(myText.charAt(end)) < 0) end++;
    String word = myText.substring(myPos, end);
    return (word.equals("true") || word.equals("false") ? new BooleanImpl(parent) : new Value(parent)).end(end);
  }

  /** An element of the tree: the text from where the reader stood when it was made to its end. */
  private class Element implements JsonElement {
    private final PsiElement myParent;
    private final int myStart = myPos;
    int myEnd;

    Element(@NotNull PsiElement parent) {
      myParent = parent;
    }

    /** Sets the end and moves the reader there. */
    Element end(int end) {
      myPos = myEnd = end;
      return this;
    }

    @Override
    public @NotNull PsiElement getParent() {
      return myParent;
    }

    @Override
    public @Nullable PsiElement getFirstChild() {
      PsiElement[] children = getChildren();
      return children.length == 0 ? null : children[0];
    }

    /** The next of its parent's children. */
    @Override
    public @Nullable PsiElement getNextSibling() {
      java.util.List<PsiElement> siblings = java.util.Arrays.asList(myParent.getChildren());
      int index = siblings.indexOf(this);
      return index < 0 || index + 1 == siblings.size() ? null : siblings.get(index + 1);
    }

    @Override
    public JsonFile getContainingFile() {
      return JsonFileImpl.this;
    }

    @Override
    public String getText() {
      return myText.substring(myStart, myEnd);
    }

    @Override
    public TextRange getTextRange() {
      return new TextRange(myStart, myEnd);
    }

    @Override
    public int getTextOffset() {
      return myStart;
    }

    @Override
    public @NotNull Language getLanguage() {
      return JsonLanguage.INSTANCE;
    }
  }

  /** A number, null or bare name. */
  private class Value extends Element implements JsonValue {
    Value(@NotNull PsiElement parent) {
      super(parent);
    }

    @Override
    Value end(int end) {
      super.end(end);
      return this;
    }
  }

  private final class ObjectImpl extends Value implements JsonObject {
    private final List<JsonProperty> myProperties = new ArrayList<>();

    ObjectImpl(@NotNull PsiElement parent) {
      super(parent);
    }

    @Override
    public @NotNull List<JsonProperty> getPropertyList() {
      return myProperties;
    }

    @Override
    public PsiElement @NotNull [] getChildren() {
      return myProperties.toArray(PsiElement.EMPTY_ARRAY);
    }
  }

  private final class ArrayImpl extends Value implements JsonArray {
    private final List<JsonValue> myValues = new ArrayList<>();

    ArrayImpl(@NotNull PsiElement parent) {
      super(parent);
    }

    @Override
    public @NotNull List<JsonValue> getValueList() {
      return myValues;
    }

    @Override
    public PsiElement @NotNull [] getChildren() {
      return myValues.toArray(PsiElement.EMPTY_ARRAY);
    }
  }

  private final class StringImpl extends Value implements JsonStringLiteral {
    StringImpl(@NotNull PsiElement parent) {
      super(parent);
    }

    /** The references that the contributors registered for JSON give the string. */
    @Override
    public com.intellij.psi.PsiReference @NotNull [] getReferences() {
      return com.intellij.psi.impl.source.resolve.reference.ReferenceProvidersRegistry.getReferencesFromProviders(this);
    }

    /** The text between the quotes, its escapes undone (an unclosed string keeps the rest of the text as written). */
    @Override
    public @NotNull String getValue() {
      String text = getText();
      try {
        return new org.json.JSONTokener(text.substring(1)).nextString(text.charAt(0));
      }
      catch (org.json.JSONException e) {
        return text.substring(1);
      }
    }
  }

  private final class BooleanImpl extends Value implements JsonBooleanLiteral {
    BooleanImpl(@NotNull PsiElement parent) {
      super(parent);
    }

    @Override
    public boolean getValue() {
      return getText().equals("true");
    }
  }

  private final class PropertyImpl extends Element implements JsonProperty {
    private Value myName;
    private Value myValue;

    PropertyImpl(@NotNull PsiElement parent) {
      super(parent);
    }

    /** The name without its quotes, or the bare name as written. */
    @Override
    public @NotNull String getName() {
      return myName instanceof StringImpl ? ((StringImpl)myName).getValue() : myName.getText();
    }

    @Override
    public @NotNull JsonValue getNameElement() {
      return myName;
    }

    @Override
    public @Nullable JsonValue getValue() {
      return myValue;
    }

    @Override
    public PsiElement @NotNull [] getChildren() {
      return myValue == null ? new PsiElement[]{myName} : new PsiElement[]{myName, myValue};
    }
  }
}
