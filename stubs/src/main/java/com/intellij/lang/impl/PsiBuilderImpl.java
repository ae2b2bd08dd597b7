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
        Node node = new Node(start.myType, myDefinition);
        node.myErrorMessage = start.myErrorMessage;
        if (stack.isEmpty()) {
          node.myRoot = true;
          node.myFile = myFile;
        }
        stack.add(node);
      }
      else {
        StartMarker start = ((Done)event).myStart;
        if (stack.isEmpty()) continue;
        Node node = stack.remove(stack.size() - 1);
        lexeme = addLeaves(node, lexeme, stack.isEmpty() ? myTypes.size() : start.myDoneIndex);
        if (stack.isEmpty()) root = node;
        // A node collapsed into a type that parses its own text is the node that type makes of the text.
        else if (start.myCollapsed && start.myType instanceof com.intellij.psi.tree.ICustomParsingType) {
          ASTNode parsed = ((com.intellij.psi.tree.ICustomParsingType)start.myType).parse(node.getText(), com.intellij.psi.impl.source.tree.SharedImplUtil.findCharTableByTree(node));
          stack.get(stack.size() - 1).rawAddChildren(adopt((com.intellij.psi.impl.source.tree.TreeElement)parsed));
        }
        else stack.get(stack.size() - 1).rawAddChildren(node);
      }
    }
    return root;
  }

  /** The same subtree as nodes of this tree, whose elements the parser definition makes. */
  private com.intellij.psi.impl.source.tree.TreeElement adopt(com.intellij.psi.impl.source.tree.TreeElement node) {
    if (node.getFirstChildNode() == null && node instanceof com.intellij.psi.impl.source.tree.LeafElement) {
      return new Leaf(node.getElementType(), node.getText(), myDefinition);
    }
    Node copy = new Node(node.getElementType(), myDefinition);
    for (ASTNode child = node.getFirstChildNode(); child != null; child = child.getTreeNext()) {
      copy.rawAddChildren(adopt((com.intellij.psi.impl.source.tree.TreeElement)child));
    }
    return copy;
  }

  private int addLeaves(Node parent, int from, int to) {
    for (int i = from; i < to; i++) {
      parent.rawAddChildren(new Leaf(myTypes.get(i), myText.subSequence(myStarts.get(i), myStarts.get(i + 1)).toString(), myDefinition));
    }
    return Math.max(from, to);
  }

  private final class StartMarker implements Marker {
    private final int myIndex;
    private IElementType myType;
    private int myDoneIndex = -1;
    private String myErrorMessage;
    private boolean myCollapsed;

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

    /** Finishes the node as one of the type (a node of its own where the type parses its text). */
    @Override
    public void collapse(IElementType type) {
      myCollapsed = true;
      done(type);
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

  private static final class Done {
    final StartMarker myStart;

    Done(StartMarker start) {
      myStart = start;
    }
  }

  /** An inner node of the built tree; its element is made by the parser definition (the root's is the file). */
  private static final class Node extends com.intellij.psi.impl.source.tree.CompositeElement {
    private final @Nullable ParserDefinition myDefinition;
    private PsiElement myPsi;
    private String myErrorMessage;
    /** Whether the node is the root the parser built, and the file whose tree it is. */
    private boolean myRoot;
    private @Nullable PsiElement myFile;

    Node(IElementType type, @Nullable ParserDefinition definition) {
      super(type);
      myDefinition = definition;
    }

    @Override
    public @Nullable PsiElement getPsi() {
      if (myPsi == null) {
        if (myFile != null) myPsi = myFile;
        else if (getElementType() == ERROR_ELEMENT) myPsi = new ErrorElement(this, myErrorMessage);
        else myPsi = myDefinition != null && !myRoot ? myDefinition.createElement(this) : new ASTWrapperPsiElement(this);
        // A PSI that is a tree node itself (the host's XML tags and attribute values) stands for this node.
        if (myPsi instanceof com.intellij.psi.impl.source.xml.XmlTagImpl) ((com.intellij.psi.impl.source.xml.XmlTagImpl)myPsi).setTreeNode(this);
        if (myPsi instanceof com.intellij.psi.impl.source.xml.XmlAttributeValueImpl) ((com.intellij.psi.impl.source.xml.XmlAttributeValueImpl)myPsi).setTreeNode(this);
      }
      return myPsi;
    }

    @Override
    public @Nullable com.intellij.psi.impl.source.tree.CompositeElement getTreeParent() {
      // A parent whose PSI is a tree node itself (the host's XML tags) is that node.
      com.intellij.psi.impl.source.tree.CompositeElement parent = super.getTreeParent();
      return parent != null && parent.getPsi() instanceof com.intellij.psi.impl.source.xml.XmlTagImpl ? (com.intellij.psi.impl.source.xml.XmlTagImpl)parent.getPsi() : parent;
    }

    @Override
    public @NotNull com.intellij.psi.impl.source.tree.TreeElement copyElement() {
      Node copy = new Node(getElementType(), myDefinition);
      copy.myErrorMessage = myErrorMessage;
      copyChildrenTo(copy);
      return copy;
    }

    /** A file on disk gets the tree's text in its document, which the stand-in saves. */
    @Override
    protected void subtreeChanged() {
      if (!(myFile instanceof com.intellij.psi.PsiFile)) return;
      com.intellij.psi.PsiFile file = (com.intellij.psi.PsiFile)myFile;
      com.intellij.openapi.editor.Document document = com.intellij.psi.PsiDocumentManager.getInstance(file.getProject()).getDocument(file);
      if (document != null) document.setText(getText());
    }

    @Override
    public String toString() {
      return String.valueOf(getElementType());
    }
  }

  /** A token of the built tree. */
  private static final class Leaf extends com.intellij.psi.impl.source.tree.LeafElement {
    private final @Nullable ParserDefinition myDefinition;
    private PsiElement myPsi;

    Leaf(IElementType type, CharSequence text, @Nullable ParserDefinition definition) {
      super(type, text);
      myDefinition = definition;
    }

    @Override
    public @NotNull PsiElement getPsi() {
      if (myPsi == null) myPsi = myDefinition == null ? new com.intellij.psi.impl.source.tree.LeafPsiElement(this) : createPsi(myDefinition);
      return myPsi;
    }

    @Override
    public @NotNull com.intellij.psi.impl.source.tree.TreeElement copyElement() {
      return new Leaf(getElementType(), getText(), myDefinition);
    }

    @Override
    public String toString() {
      return getElementType() + "('" + getText() + "')";
    }
  }
}
