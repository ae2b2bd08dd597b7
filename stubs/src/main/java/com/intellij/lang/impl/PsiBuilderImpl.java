// Stand-in for the host: the host's token feeder over a lexer; it builds the tree from the parser's markers.
package com.intellij.lang.impl;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.lang.ParserDefinition;
import com.intellij.lang.PsiBuilder;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.TokenType;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

public class PsiBuilderImpl implements PsiBuilder {
  /** The type of the node an error leaves in the tree. */
  public static final IElementType ERROR_ELEMENT = new IElementType("ERROR_ELEMENT", null);

  private final Lexer myLexer;
  private final @Nullable ParserDefinition myDefinition;
  private final CharSequence myText;
  private final TokenSet mySkipped;
  private final List<IElementType> myTypes = new ArrayList<>();
  private final List<Integer> myStarts = new ArrayList<>();
  /** Start markers and done events, in the order the parser left them. */
  private final List<Object> myProduction = new ArrayList<>();
  private final java.util.Map<com.intellij.openapi.util.Key<?>, Object> myUserData = new java.util.HashMap<>();

  @Override
  @SuppressWarnings("unchecked")
  public <T> T getUserData(@org.jetbrains.annotations.NotNull com.intellij.openapi.util.Key<T> key) {
    return (T)myUserData.get(key);
  }

  @Override
  public <T> void putUserData(@org.jetbrains.annotations.NotNull com.intellij.openapi.util.Key<T> key, T value) {
    if (value == null) myUserData.remove(key); else myUserData.put(key, value);
  }

  @Override
  public @org.jetbrains.annotations.NotNull CharSequence getOriginalText() {
    return myText;
  }
  private int myCurrent;
  /** The PSI of the root node: the file being parsed, where one is given. */
  private @Nullable PsiElement myFile;

  public PsiBuilderImpl(@NotNull Lexer lexer) {
    this(null, null, lexer, null, "");
  }

  public PsiBuilderImpl(@Nullable Project project, @Nullable ParserDefinition definition, @NotNull Lexer lexer,
                        @Nullable ASTNode chameleon, @NotNull CharSequence text) {
    myLexer = lexer;
    myDefinition = definition;
    myText = text;
    mySkipped = definition == null ? TokenSet.create(TokenType.WHITE_SPACE)
                                   : TokenSet.orSet(definition.getWhitespaceTokens(), definition.getCommentTokens());
    if (text.length() > 0) {
      lexer.start(text, 0, text.length(), 0);
      for (IElementType type; (type = lexer.getTokenType()) != null; lexer.advance()) {
        myTypes.add(type);
        myStarts.add(lexer.getTokenStart());
      }
    }
    myStarts.add(text.length());
    skipWhitespace();
  }

  /** Makes the file the PSI of the tree's root, as the host's file owns its root node. */
  public void setContainingFile(@Nullable PsiElement file) {
    myFile = file;
  }

  public @NotNull Lexer getLexer() {
    return myLexer;
  }

  private void skipWhitespace() {
    while (myCurrent < myTypes.size() && mySkipped.contains(myTypes.get(myCurrent))) myCurrent++;
  }

  @Override
  public IElementType getTokenType() {
    return myCurrent < myTypes.size() ? myTypes.get(myCurrent) : null;
  }

  @Override
  public @Nullable String getTokenText() {
    return myCurrent < myTypes.size() ? myText.subSequence(myStarts.get(myCurrent), myStarts.get(myCurrent + 1)).toString() : null;
  }

  @Override
  public @Nullable IElementType lookAhead(int steps) {
    int i = myCurrent;
    for (int n = 0; n < steps && i < myTypes.size(); n++) {
      i++;
      while (i < myTypes.size() && mySkipped.contains(myTypes.get(i))) i++;
    }
    return i < myTypes.size() ? myTypes.get(i) : null;
  }

  @Override
  public @Nullable IElementType rawLookup(int steps) {
    int i = myCurrent + steps;
    return i >= 0 && i < myTypes.size() ? myTypes.get(i) : null;
  }

  @Override
  public int rawTokenTypeStart(int steps) {
    int i = Math.max(0, Math.min(myCurrent + steps, myTypes.size()));
    return myStarts.get(i);
  }

  @Override
  public void advanceLexer() {
    if (myCurrent < myTypes.size()) myCurrent++;
    skipWhitespace();
  }

  @Override
  public boolean eof() {
    return myCurrent >= myTypes.size();
  }

  @Override
  public int getCurrentOffset() {
    return myStarts.get(myCurrent);
  }

  @Override
  public Marker mark() {
    StartMarker marker = new StartMarker(myCurrent);
    myProduction.add(marker);
    return marker;
  }

  @Override
  public void error(String message) {
    // The error stands right after the last token, before any whitespace.
    int at = myCurrent;
    while (at > 0 && mySkipped.contains(myTypes.get(at - 1))) at--;
    StartMarker marker = new StartMarker(at);
    myProduction.add(marker);
    marker.myType = ERROR_ELEMENT;
    marker.myErrorMessage = message;
    marker.myDoneIndex = at;
    myProduction.add(new Done(marker));
  }

  @Override
  public ASTNode getTreeBuilt() {
    Node root = null;
    List<Node> stack = new ArrayList<>();
    int lexeme = 0;
    for (Object event : myProduction) {
      if (event instanceof StartMarker) {
        StartMarker start = (StartMarker)event;
        if (start.myDoneIndex < 0) continue;
        if (!stack.isEmpty()) lexeme = addLeaves(stack.get(stack.size() - 1), lexeme, start.myIndex);
        Node node = new Node(start.myType, this, lexeme < myStarts.size() ? myStarts.get(lexeme) : myText.length());
        node.myErrorMessage = start.myErrorMessage;
        if (!stack.isEmpty()) stack.get(stack.size() - 1).add(node);
        stack.add(node);
      }
      else {
        StartMarker start = ((Done)event).myStart;
        if (stack.isEmpty()) continue;
        Node node = stack.remove(stack.size() - 1);
        lexeme = addLeaves(node, lexeme, stack.isEmpty() ? myTypes.size() : start.myDoneIndex);
        if (stack.isEmpty()) root = node;
      }
    }
    return root;
  }

  private int addLeaves(Node parent, int from, int to) {
    for (int i = from; i < to; i++) {
      Node leaf = new Node(myTypes.get(i), this, myStarts.get(i));
      leaf.myEnd = myStarts.get(i + 1);
      parent.add(leaf);
    }
    return Math.max(from, to);
  }

  private final class StartMarker implements Marker {
    private final int myIndex;
    private IElementType myType;
    private int myDoneIndex = -1;
    private String myErrorMessage;

    StartMarker(int index) {
      myIndex = index;
    }

    @Override
    public void done(IElementType type) {
      myType = type;
      int end = myCurrent;
      // Whitespace and comments after the last token stay outside the node.
      while (end > myIndex && mySkipped.contains(myTypes.get(end - 1))) end--;
      myDoneIndex = end;
      myProduction.add(new Done(this));
    }

    @Override
    public void drop() {
      myProduction.remove(this);
    }

    /** Finishes the node as an error element holding the message. */
    @Override
    public void error(String message) {
      myErrorMessage = message;
      done(ERROR_ELEMENT);
    }

    @Override
    public void rollbackTo() {
      int at = myProduction.indexOf(this);
      if (at >= 0) myProduction.subList(at, myProduction.size()).clear();
      myCurrent = myIndex;
    }

    @Override
    public Marker precede() {
      StartMarker marker = new StartMarker(myIndex);
      myProduction.add(myProduction.indexOf(this), marker);
      return marker;
    }
  }

  /** The PSI of an error node: a syntax error with the parser's message. */
  private static final class ErrorElement extends ASTWrapperPsiElement implements com.intellij.psi.PsiErrorElement {
    private final String myMessage;

    ErrorElement(@NotNull ASTNode node, @Nullable String message) {
      super(node);
      myMessage = message;
    }

    @Override
    public @NotNull String getErrorDescription() {
      return myMessage == null ? "" : myMessage;
    }
  }

  private static final class WhiteSpace extends com.intellij.psi.impl.source.tree.LeafPsiElement implements com.intellij.psi.PsiWhiteSpace {
    WhiteSpace(@NotNull ASTNode node) { super(node); }
  }

  private static final class Comment extends com.intellij.psi.impl.source.tree.LeafPsiElement implements com.intellij.psi.PsiComment {
    Comment(@NotNull ASTNode node) { super(node); }
  }

  private static final class Done {
    final StartMarker myStart;

    Done(StartMarker start) {
      myStart = start;
    }
  }

  /** A node of the built tree; a leaf holds one token. */
  private static final class Node extends com.intellij.psi.impl.source.tree.CompositeElement {
    private final IElementType myType;
    private final PsiBuilderImpl myBuilder;
    private final int myStart;
    private int myEnd = -1;
    private Node myParent;
    private final List<Node> myChildren = new ArrayList<>();
    private int myIndexInParent;
    private PsiElement myPsi;
    private String myErrorMessage;

    Node(IElementType type, PsiBuilderImpl builder, int start) {
      super(type);
      myType = type;
      myBuilder = builder;
      myStart = start;
    }

    void add(Node child) {
      child.myParent = this;
      child.myIndexInParent = myChildren.size();
      myChildren.add(child);
    }

    @Override
    public @NotNull IElementType getElementType() {
      return myType;
    }

    @Override
    public @NotNull String getText() {
      return myBuilder.myText.subSequence(getStartOffset(), getStartOffset() + getTextLength()).toString();
    }

    @Override
    public int getStartOffset() {
      return myChildren.isEmpty() ? myStart : myChildren.get(0).getStartOffset();
    }

    @Override
    public int getTextLength() {
      if (myEnd >= 0) return myEnd - myStart;
      if (myChildren.isEmpty()) return 0;
      Node last = myChildren.get(myChildren.size() - 1);
      return last.getStartOffset() + last.getTextLength() - getStartOffset();
    }

    @Override
    public @Nullable PsiElement getPsi() {
      if (myPsi == null) {
        ParserDefinition definition = myBuilder.myDefinition;
        if (myParent == null && myBuilder.myFile != null) myPsi = myBuilder.myFile;
        else if (myType == ERROR_ELEMENT) myPsi = new ErrorElement(this, myErrorMessage);
        else if (definition != null && myEnd >= 0 && definition.getWhitespaceTokens().contains(myType)) myPsi = new WhiteSpace(this);
        else if (definition != null && myEnd >= 0 && definition.getCommentTokens().contains(myType)) myPsi = new Comment(this);
        else if (myEnd >= 0) myPsi = new com.intellij.psi.impl.source.tree.LeafPsiElement(this);
        else myPsi = definition != null && myParent != null ? definition.createElement(this) : new ASTWrapperPsiElement(this);
        // A PSI that is a tree node itself (the host's XML tags) stands for this node.
        if (myPsi instanceof com.intellij.psi.impl.source.xml.XmlTagImpl) ((com.intellij.psi.impl.source.xml.XmlTagImpl)myPsi).setTreeNode(this);
      }
      return myPsi;
    }

    @Override
    public @Nullable com.intellij.psi.impl.source.tree.CompositeElement getTreeParent() {
      // A parent whose PSI is a tree node itself (the host's XML tags) is that node.
      return myParent != null && myParent.getPsi() instanceof com.intellij.psi.impl.source.xml.XmlTagImpl ? (com.intellij.psi.impl.source.xml.XmlTagImpl)myParent.getPsi() : myParent;
    }

    @Override
    public @Nullable ASTNode getFirstChildNode() {
      return myChildren.isEmpty() ? null : myChildren.get(0);
    }

    @Override
    public @Nullable ASTNode getLastChildNode() {
      return myChildren.isEmpty() ? null : myChildren.get(myChildren.size() - 1);
    }

    @Override
    public @Nullable ASTNode getTreeNext() {
      return myParent == null || myIndexInParent + 1 >= myParent.myChildren.size() ? null : myParent.myChildren.get(myIndexInParent + 1);
    }

    @Override
    public @Nullable ASTNode getTreePrev() {
      return myParent == null || myIndexInParent == 0 ? null : myParent.myChildren.get(myIndexInParent - 1);
    }

    @Override
    public String toString() {
      return myType + (myEnd >= 0 ? "('" + getText() + "')" : "");
    }
  }
}
