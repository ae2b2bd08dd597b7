package org.jetbrains.plugins.ruby.erb.lexer;

import com.intellij.lexer.FlexLexer;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.plugins.ruby.erb.psi.ERbTokenTypes;

public class _ERbFlexLexer implements FlexLexer, ERbTokenTypes {

  public static final int YYEOF = -1;

  private static final int BUFFER_SIZE = 16384;

  public static final int YYINITIAL = 0;

  public static final int RHTML_INJECTION_START_STATE = 2;

  public static final int IN_RHTML_SCRIPTLET_STATE = 4;

  public static final int RHTML_SCRIPTLET_END_STATE = 6;

  public static final int IN_OMIT_LINE_MODIFIER_FOR_START_STATE = 8;

  public static final int IN_RHTML_EXPRESSION_STATE = 10;

  public static final int RHTML_EXPRESSION_END_STATE = 12;

  public static final int IN_RHTML_COMMENT_STATE = 14;

  public static final int IN_RHTML_COMMENT_PROCESS_LINE_STATE = 16;

  public static final int RHTML_COMMENT_END_STATE = 18;

  public static final int IN_RHTML_GRAPHQL_STATE = 20;

  public static final int RHTML_GRAPHQL_END_STATE = 22;

  private static final int[] LEX_STATES = {
     0,  0,  1,  1,  2,  2,  3,  3,  4,  4,  5,  5,  6,  6,  7,  7,
     8,  8,  9,  9, 10, 10, 11, 11
  };

  private static final int [] CMAP_TOP = unpackCmapTop();

  private static final String CMAP_TOP_PACKED_0 =
      "\1\0\37\u0100\1\u0200\267\u0100\10\u0300\u1020\u0100";

  private static int [] unpackCmapTop() {
    int [] result = new int[4352];
    int offset = 0;
    offset = unpackCmapTop(CMAP_TOP_PACKED_0, offset, result);
    return result;
  }

  private static int unpackCmapTop(String packed, int offset, int [] result) {
    int i = 0;       /* index in packed string  */
    int j = offset;  /* index in unpacked array */
    int l = packed.length();
    while (i < l) {
      int count = packed.charAt(i++);
      int value = packed.charAt(i++);
      do result[j++] = value; while (--count > 0);
    }
    return j;
  }

  private static final int [] CMAP_BLOCKS = unpackCmapBlocks();

  private static final String CMAP_BLOCKS_PACKED_0 =
      "\12\0\1\1\2\2\1\3\25\0\1\4\1\0"+
      "\1\5\7\0\1\6\16\0\1\7\1\10\1\11\42\0"+
      "\1\12\5\0\1\13\1\14\3\0\1\15\3\0\1\16"+
      "\1\17\1\20\22\0\1\2\u01a2\0\2\2\326\0\u0100\2";

  private static int [] unpackCmapBlocks() {
    int [] result = new int[1024];
    int offset = 0;
    offset = unpackCmapBlocks(CMAP_BLOCKS_PACKED_0, offset, result);
    return result;
  }

  private static int unpackCmapBlocks(String packed, int offset, int [] result) {
    int i = 0;       /* index in packed string  */
    int j = offset;  /* index in unpacked array */
    int l = packed.length();
    while (i < l) {
      int count = packed.charAt(i++);
      int value = packed.charAt(i++);
      do result[j++] = value; while (--count > 0);
    }
    return j;
  }

  private static final int [] ACTION = unpackAction();

  private static final String ACTION_PACKED_0 =
      "\1\1\1\0\1\2\2\0\1\3\1\0\1\4\2\0"+
      "\1\5\1\0\2\1\2\6\2\2\1\6\1\7\1\10"+
      "\2\3\1\6\1\11\1\4\1\12\1\4\1\12\2\13"+
      "\2\6\2\5\1\6\1\1\1\14\3\2\1\15\3\3"+
      "\1\16\1\4\1\0\1\4\1\0\1\4\1\12\1\4"+
      "\1\12\1\17\1\20\3\5\1\21\5\22\1\23\1\24"+
      "\1\0\1\25\2\2\1\25\1\26\2\3\1\26\3\4"+
      "\1\12\1\27\2\5\1\27\5\0\1\30\2\0\1\2"+
      "\1\0\1\25\1\0\1\2\2\0\1\3\1\0\1\26"+
      "\1\0\1\3\5\0\1\5\1\0\1\27\1\0\1\5"+
      "\2\0\1\22\2\0\1\2\1\25\1\2\1\25\1\3"+
      "\1\26\1\3\1\26\1\12\1\5\1\27\1\5\1\27"+
      "\2\0\1\25\1\26\1\27\4\0\1\31";

  private static int [] unpackAction() {
    int [] result = new int[142];
    int offset = 0;
    offset = unpackAction(ACTION_PACKED_0, offset, result);
    return result;
  }

  private static int unpackAction(String packed, int offset, int [] result) {
    int i = 0;       /* index in packed string  */
    int j = offset;  /* index in unpacked array */
    int l = packed.length();
    while (i < l) {
      int count = packed.charAt(i++);
      int value = packed.charAt(i++);
      do result[j++] = value; while (--count > 0);
    }
    return j;
  }


  private static final int [] ROW_MAP = unpackRowMap();

  private static final String ROW_MAP_PACKED_0 =
      "\0\0\0\21\0\42\0\63\0\104\0\125\0\146\0\167"+
      "\0\210\0\231\0\252\0\273\0\314\0\335\0\356\0\377"+
      "\0\u0110\0\u0121\0\u0132\0\356\0\356\0\u0143\0\u0154\0\u0165"+
      "\0\356\0\u0176\0\u0187\0\u0198\0\u01a9\0\356\0\u01ba\0\u01cb"+
      "\0\u01dc\0\u01ed\0\u01fe\0\u020f\0\u0220\0\u0231\0\u0242\0\u0253"+
      "\0\u0264\0\356\0\u0275\0\u0286\0\u0297\0\356\0\u02a8\0\u02b9"+
      "\0\u02ca\0\u02db\0\u02ec\0\u02ec\0\u02fd\0\u02b9\0\356\0\356"+
      "\0\u030e\0\u031f\0\u0330\0\356\0\u0341\0\u0352\0\u0363\0\u0374"+
      "\0\u0385\0\356\0\u0396\0\u03a7\0\u03b8\0\u03c9\0\u03da\0\u03eb"+
      "\0\u03fc\0\u040d\0\u041e\0\u042f\0\u0440\0\u0451\0\u0462\0\u0473"+
      "\0\u0484\0\u0495\0\u04a6\0\u04b7\0\u0341\0\u04c8\0\u0352\0\u04d9"+
      "\0\u04ea\0\356\0\u04fb\0\u050c\0\u051d\0\u052e\0\u053f\0\u0550"+
      "\0\u0561\0\u0572\0\u0583\0\u0594\0\u05a5\0\u05b6\0\u05c7\0\u05d8"+
      "\0\u05e9\0\u0473\0\u05fa\0\u060b\0\u061c\0\u062d\0\u063e\0\u064f"+
      "\0\u0660\0\u0671\0\u0682\0\u0693\0\u04c8\0\u06a4\0\u06b5\0\u06c6"+
      "\0\u050c\0\u06d7\0\u0550\0\u06e8\0\u0583\0\u06f9\0\u05c7\0\u05fa"+
      "\0\u070a\0\u061c\0\u071b\0\u0660\0\u072c\0\u073d\0\u0561\0\u05d8"+
      "\0\u0671\0\u074e\0\u075f\0\u0770\0\u0781\0\356";

  private static int [] unpackRowMap() {
    int [] result = new int[142];
    int offset = 0;
    offset = unpackRowMap(ROW_MAP_PACKED_0, offset, result);
    return result;
  }

  private static int unpackRowMap(String packed, int offset, int [] result) {
    int i = 0;  /* index in packed string  */
    int j = offset;  /* index in unpacked array */
    int l = packed.length() - 1;
    while (i < l) {
      int high = packed.charAt(i++) << 16;
      result[j++] = high | packed.charAt(i++);
    }
    return j;
  }

  private static final int [] TRANS = unpackTrans();

  private static final String TRANS_PACKED_0 =
      "\u0002\u0001\u0001\r\u0004\u0001\u0001\u000e\t\u0001\u0007\u000f\u0001\u0010\t\u000f\u0002\u0011\u0001\u0012\u0002\u0011\u0001\u0003\u000b\u0011\u0005\u000f\u0001\u0013\u0001\u0014\u0010\u000f\u0001\u0015\n\u000f\u0002\u0016\u0001\u0017\u0002\u0016\u0001\u0006\u000b\u0016\u0005\u000f\u0001\u0018\u0001\u0019\n\u000f\u0001\u001a\u0001\u001b\u0001\u001c\u0001\u001d\u0001\u001a\u0001\b\u000b\u001a\u0001\u000f\u0001\u001e\u0001\u000f\u0001\u001f\u0001\u000f\u0001 \u0010\u000f\u0001!\u000b\u000f\u0002\"\u0001#\u0002\"\u0001\u000b\u000b\"\u0005\u000f\u0001$\u000b\u000f\u0011\r\u0002\u0001\u0001\r\u0002\u0001\u0001%\u0001\u0001\u0001\u000e\t\u0001\u0016\0\u0001&\u000b\0\u0002\u0011\u0001\u0012\u0002\u0011\u0001'\u000b\u0011\u0005(\u0001)\u000b(\t\0\u0001*\u0007\0\u0002\u0016\u0001\u0017\u0002\u0016\u0001+\u000b\u0016\u0005,\u0001-\u000b,\t\0\u0001.\u0007\0\u0001\u001a\u0001\u001b\u0001\u001c\u0001\u001d\u0001\u001a\u0001/\u000b\u001a\u00020\u00011\u00020\u00012\u000b0\u00013\u00014\u00013\u00014\u00013\u00015\u000b3\u00010\u00016\u00011\u00020\u00012\u000b0\u0001\0\u0001\u001e\u0018\0\u00017\u0010\0\u00018\u0007\0\u0002\"\u0001#\u0002\"\u00019\u000b\"\u0005:\u0001;\u000b:\t\0\u0001<\u0007\0\u0002=\u0001>\u0002=\u0001\u0001\u0001=\u0001?\u0001@\u0002=\u0001A\u0005=\u0004\0\u0001B\u0003\0\u0001C\u0002\0\u0001D\u0005\0\u0002\u0011\u0001\u0012\u0002\u0011\u0001\u0003\u0003\u0011\u0001E\u0007\u0011\u0005(\u0001F\u0010(\u0001G\u0003(\u0001H\u0007(\u0002\u0016\u0001\u0017\u0002\u0016\u0001\u0006\u0003\u0016\u0001I\u0007\u0016\u0005,\u0001J\u0010,\u0001K\u0003,\u0001L\u0007,\u0001\u001a\u0001\u001b\u0001\u001c\u0001\u001d\u0001\u001a\u0001\b\u0003\u001a\u0001\u001b\u0007\u001a\u00020\u00011\u000e0\u00013\u00014\u00013\u00014\u00013\u0001M\u000b3\u00020\u00011\u00060\u00016\u00070\u00013\u00014\u00013\u00014\u00013\u0001N\f3\u00014\u00013\u00014\u00013\u0001O\u00033\u0001P\u00073\u0002\"\u0001#\u0002\"\u0001\u000b\u0003\"\u0001Q\u0007\"\u0005:\u0001R\u0010:\u0001S\u0003:\u0001T\u0007:\u0002U\u0001\r\u0004U\u0001V\tU\u0002W\u0001\r\u000eW\u0002U\u0001\r\u0002U\u0001X\u0001U\u0001V\u000bU\u0001\r\u0004U\u0001V\u0001=\nU\u0001\r\u0004U\u0001V\bU\u0001Y\b\0\u0001Z\u0018\0\u0001[\u0002\\\u0001]\u0002\\\u0001^\u000b\\\u0005(\u0001G\u0003(\u0001_\f(\u0001G\u000b(\u0002`\u0001a\u0002`\u0001b\u000b`\u0002c\u0001d\u0002c\u0001e\u000bc\u0005,\u0001K\u0003,\u0001f\f,\u0001K\u000b,\u0002g\u0001h\u0002g\u0001i\u000bg\u00013\u00014\u00013\u00014\u00013\u0001O\u00033\u0001j\b3\u00014\u00013\u00014\u00013\u0001O\u00033\u00014\b3\u00014\u00013\u00014\u00013\u0001O\u000b3\u0002k\u0001O\u0002k\u0001l\u000bk\u0002m\u0001n\u0002m\u0001o\u000bm\u0005:\u0001S\u0003:\u0001p\f:\u0001S\u000b:\u0002q\u0001r\u0002q\u0001s\u000bq\u0002U\u0001\r\u0002U\u0001t\u0001U\u0001V\tU\u0002=\u0001>\u0002=\u0001U\u0001=\u0001u\u0001@\u0002=\u0001A\u0005=\u0002U\u0001\r\u0004U\u0001V\u0002U\u0001v\u0006U\n\0\u0001w\u0006\0\u0002\\\u0001]\u000e\\\u0005a\u0001x\u000ba\u0002\\\u0001]\u0006\\\u0001y\u0007\\\u0005a\u0001z\u000ba\u0002`\u0001a\u000e`\u0011a\u0002`\u0001a\u0006`\u0001{\u0007`\u0002c\u0001d\u000ec\u0005h\u0001|\u000bh\u0002c\u0001d\u0006c\u0001}\u0007c\u0005h\u0001~\u000bh\u0002g\u0001h\u000eg\u0011h\u0002g\u0001h\u0006g\u0001\u007f\u0007g\u0002k\u0001O\u0010k\u0001O\u0006k\u0001\u0080\u0007k\u0002m\u0001n\u000em\u0005r\u0001\u0081\u000br\u0002m\u0001n\u0006m\u0001\u0082\u0007m\u0005r\u0001\u0083\u000br\u0002q\u0001r\u000eq\u0011r\u0002q\u0001r\u0006q\u0001\u0084\u0007q\u0002U\u0001W\u0004U\u0001V\u000bU\u0001\r\u0004U\u0001V\u0006U\u0001\u0085\u0002U\u000e\0\u0001\u0086\u0002\0\ta\u0001`\u0010a\u0001\u0087\u0007a\th\u0001g\u0010h\u0001\u0088\u0007h\tr\u0001q\u0010r\u0001\u0089\u0007r\u0002U\u0001\r\u0004U\u0001V\u0004U\u0001\u008a\u0004U\f\0\u0001\u008b\u0004\0\u0002U\u0001\r\u0004U\u0001V\u0007U\u0001\u008c\u0001U\u000f\0\u0001\u008d\u0001\0\u0002U\u0001\r\u0004U\u0001V\u0005U\u0001=\u0003U\r\0\u0001\u008e\u0003\0";

  private static int [] unpackTrans() {
    int [] result = new int[1938];
    int offset = 0;
    offset = unpackTrans(TRANS_PACKED_0, offset, result);
    return result;
  }

  private static int unpackTrans(String packed, int offset, int [] result) {
    int i = 0;       /* index in packed string  */
    int j = offset;  /* index in unpacked array */
    int l = packed.length();
    while (i < l) {
      int count = packed.charAt(i++);
      int value = packed.charAt(i++);
      value--;
      do result[j++] = value; while (--count > 0);
    }
    return j;
  }


  /* error codes */
  private static final int UNKNOWN_ERROR = 0;
  private static final int NO_MATCH = 1;
  private static final int PUSHBACK_2BIG = 2;

  /* error messages for the codes above */
  private static final String[] ERROR_MSG = {
    "Unknown internal scanner error",
    "Error: could not match input",
    "Error: pushback value was too large"
  };

  private static final int [] ATTRIBUTE = unpackAttribute();

  private static final String ATTRIBUTE_PACKED_0 =
      "\1\1\1\0\1\1\2\0\1\1\1\0\1\1\2\0"+
      "\1\1\1\0\2\1\1\11\4\1\2\11\3\1\1\11"+
      "\4\1\1\11\13\1\1\11\3\1\1\11\1\1\1\0"+
      "\1\1\1\0\4\1\2\11\3\1\1\11\5\1\1\11"+
      "\1\1\1\0\20\1\5\0\1\11\2\0\1\1\1\0"+
      "\1\1\1\0\1\1\2\0\1\1\1\0\1\1\1\0"+
      "\1\1\5\0\1\1\1\0\1\1\1\0\1\1\2\0"+
      "\1\1\2\0\15\1\2\0\3\1\4\0\1\11";

  private static int [] unpackAttribute() {
    int [] result = new int[142];
    int offset = 0;
    offset = unpackAttribute(ATTRIBUTE_PACKED_0, offset, result);
    return result;
  }

  private static int unpackAttribute(String packed, int offset, int [] result) {
    int i = 0;       /* index in packed string  */
    int j = offset;  /* index in unpacked array */
    int l = packed.length();
    while (i < l) {
      int count = packed.charAt(i++);
      int value = packed.charAt(i++);
      do result[j++] = value; while (--count > 0);
    }
    return j;
  }

  /** the input device */
  private java.io.Reader reader;

  /** the current state of the DFA */
  private int state;

  /** the current lexical state */
  private int lexicalState = YYINITIAL;

  /** this buffer contains the current text to be matched and is
      the source of the yytext() string */
  private CharSequence buffer = "";

  /** the textposition at the last accepting state */
  private int markedPos;

  /** the current text position in the buffer */
  private int currentPos;

  /** startRead marks the beginning of the yytext() string in the buffer */
  private int startRead;

  /** endRead marks the last character in the buffer, that has been read
      from input */
  private int endRead;

  /**
   * atEOF == true <=> the scanner is at the EOF
   */
  private boolean atEof;

  private int yyline;

  protected int yycolumn;

  private long yychar;

  private boolean atBol = true;

  private boolean eofDone;

  /*
   * Returns the length of the ERb tag at the end of the matched text
   *
   * @param isOpenTag shows that we are working with tag openning
   * @param isInComment shows that we are working in comment
   *
   * @return the length in characters of the tag
   */
  private int getTagLength(boolean isOpenTag, boolean isInComment) {
    int chPosition = markedPos - 2;
    char ch = buffer.charAt(chPosition);
    char ch1 = buffer.charAt(markedPos - 1);
    if (isOpenTag) {
      if (ch == '%') {
        return 3;
      } else if (ch == '=') {
        return 4;
      } else if (ch == 'q') {
        return 9;
      } else {
        return 0;
      }
    }
    if (isInComment) {
      if (ch1 == '\n') {
        return ch != '\r' ? 1 : 2;
      } else if (ch1 == '\r') {
        return 1;
      }
    }
    int omitPosition = markedPos - 3;
    if (ch == '%') {
      if (!isInComment && omitPosition >= 0 && buffer.charAt(omitPosition) == '-') {
        return 3;
      } else if (isInComment && omitPosition >= 0) {
        char ch3 = buffer.charAt(omitPosition);
        if (ch3 == '\n' || ch3 == '\r') {
          return 3;
        }
      }
      return 2;
    } else {
      return 0;
    }
  }

  /**
   * Creates a new scanner
   *
   * @param   in  the java.io.Reader to read input from.
   */
  public _ERbFlexLexer(java.io.Reader in) {
    this.reader = in;
  }

  /**
   * Returns the maximum size of the scanner buffer, which limits the size of tokens.
   */
  private int maxBufferLen() {
    return Integer.MAX_VALUE;
  }

  /**
   * Whether the scanner buffer can grow to accommodate a larger token.
   */
  private boolean canGrow() {
    return true;
  }

  /**
   * Translates an integer unicode character to its (per CMAP_BLOCKS) column number
   */
  private static int cMap(int input) {
    int offset = input & 255;
    return offset == input ? CMAP_BLOCKS[offset] : CMAP_BLOCKS[CMAP_TOP[input >> 8] | offset];
  }

  /**
   * Returns the start offset of the current token.
   */
  public final int getTokenStart(){
    return startRead;
  }

  /**
   * Returns the end offset of the current token.
   */
  @Override
    public final int getTokenEnd(){
                return getTokenStart() + yylength();
  }

  /**
   * Resets the scanner to lex the range from {@code start} to {@code end}
   * of the given buffer, beginning in the given lexical state.
   */
  public void reset(CharSequence buffer, int start, int end, int initialState) {
    this.buffer = buffer;
    this.startRead = start;
    this.markedPos = start;
    this.currentPos = start;
    this.atEof = false;
    this.atBol = true;
    this.endRead = end;
    yybegin(initialState);
  }

  /**
   * Refills the input buffer. The whole input is already in the buffer,
   * so there is never new input.
   *
   * @return      always {@code true}
   */
  private boolean refill() throws java.io.IOException {
    return true;
  }


  /**
   * Returns the current lexical state.
   */
  @Override
    public final int yystate() {
    return lexicalState;
  }


  /**
   * Enters a new lexical state
   *
   * @param newState the new lexical state
   */
  @Override
    public final void yybegin(int newState) {
    lexicalState = newState;
  }


  /**
   * Returns the text matched by the current regular expression.
   */
  public final CharSequence yytext() {
    return buffer.subSequence(startRead, markedPos);
  }


  /**
   * Returns the character at position {@code pos} from the
   * matched text.
   *
   * It is equivalent to yytext().charAt(pos), but faster
   *
   * @param pos the position of the character to fetch.
   *            A value from 0 to yylength()-1.
   *
   * @return the character at position pos
   */
  public final char yycharat(int pos) {
    return buffer.charAt(startRead+pos);
  }


  /**
   * Returns the length of the matched text region.
   */
  public final int yylength() {
    return markedPos-startRead;
  }


  /**
   * Reports an error that occurred while scanning.
   *
   * In a wellformed scanner (no or only correct usage of
   * yypushback(int) and a match-all fallback rule) this method
   * will only be called with things that "Can't Possibly Happen".
   *
   * Usual syntax/scanner level error handling should be done
   * in error fallback rules.
   *
   * @param   errorCode  the code of the errormessage to display
   */
  private void scanError(int errorCode) {
    String message;
    try {
      message = ERROR_MSG[errorCode];
    }
    catch (ArrayIndexOutOfBoundsException e) {
      message = ERROR_MSG[UNKNOWN_ERROR];
    }

    throw new Error(message);
  }


  /**
   * Pushes the specified amount of characters back into the input stream.
   *
   * They will be read again by then next call of the scanning method
   *
   * @param number  the number of characters to be read again.
   *                This number must not be greater than yylength()!
   */
  public void yypushback(int number) {
    if ( number > yylength() ) {
      scanError(PUSHBACK_2BIG);
    }

    markedPos -= number;
  }



  /**
   * Resumes scanning until the next regular expression is matched
   * or the end of input is encountered.
   *
   * @return      the next token
   * @exception   java.io.IOException  if any I/O-Error occurs
   */
  public IElementType advance() throws java.io.IOException {
    int zzInput;
    int zzAction;

    // cached fields:
    int zzCurrentPosL;
    int zzMarkedPosL;
    int zzEndReadL = endRead;
    CharSequence zzBufferL = buffer;

    int [] zzTransL = TRANS;
    int [] zzRowMapL = ROW_MAP;
    int [] zzAttrL = ATTRIBUTE;

    while (true) {
      zzMarkedPosL = markedPos;

      zzAction = -1;

      zzCurrentPosL = currentPos = startRead = zzMarkedPosL;

      state = LEX_STATES[lexicalState];

      // set up zzAction for empty match case:
      int zzAttributes = zzAttrL[state];
      if ( (zzAttributes & 1) == 1 ) {
        zzAction = state;
      }


      zzForAction: {
        while (true) {

          if (zzCurrentPosL < zzEndReadL) {
            zzInput = Character.codePointAt(zzBufferL, zzCurrentPosL);
            zzCurrentPosL += Character.charCount(zzInput);
          }
          else if (atEof) {
            zzInput = YYEOF;
            break zzForAction;
          }
          else {
            // store back cached positions
            currentPos  = zzCurrentPosL;
            markedPos   = zzMarkedPosL;
            boolean eof = refill();
            // get translated positions and possibly new buffer
            zzCurrentPosL  = currentPos;
            zzMarkedPosL   = markedPos;
            zzBufferL      = buffer;
            zzEndReadL     = endRead;
            if (eof) {
              zzInput = YYEOF;
              break zzForAction;
            }
            else {
              zzInput = Character.codePointAt(zzBufferL, zzCurrentPosL);
              zzCurrentPosL += Character.charCount(zzInput);
            }
          }
          int zzNext = zzTransL[ zzRowMapL[state] + cMap(zzInput) ];
          if (zzNext == -1) break zzForAction;
          state = zzNext;

          zzAttributes = zzAttrL[state];
          if ( (zzAttributes & 1) == 1 ) {
            zzAction = state;
            zzMarkedPosL = zzCurrentPosL;
            if ( (zzAttributes & 8) == 8 ) break zzForAction;
          }

        }
      }

      // store back cached position
      markedPos = zzMarkedPosL;

      if (zzInput == YYEOF && startRead == currentPos) {
        atEof = true;
        return null;
      }
      else {
        switch (zzAction < 0 ? zzAction : ACTION[zzAction]) {
          case 1:
            { return TEMPLATE_CHARACTERS_IN_RHTML;
            }
          case 27: break;
          case 18:
            { yybegin(RHTML_INJECTION_START_STATE);
                   yypushback(getTagLength(true, false));
                   if (yylength() != 0) {
                     return TEMPLATE_CHARACTERS_IN_RHTML;
                   }
            }
          case 28: break;
          case 24:
            { yybegin(IN_RHTML_EXPRESSION_STATE);
                   return ERB_RAW_EXPRESSION_START;
            }
          case 29: break;
          case 17:
            { yybegin(YYINITIAL);
                   return ERB_GRAPHQL_END;
            }
          case 30: break;
          case 12:
            { if (markedPos < buffer.length() && buffer.charAt(markedPos) == '-') {
                     yybegin(IN_OMIT_LINE_MODIFIER_FOR_START_STATE);
                   } else {
                     yybegin(IN_RHTML_SCRIPTLET_STATE);
                   }
                   return ERB_SCRIPTLET_START;
            }
          case 31: break;
          case 21:
            { yypushback(getTagLength(false, false));
                   yybegin(RHTML_SCRIPTLET_END_STATE);
                   String text = yytext().toString();
                   if (text.startsWith("%>")) {
                     yypushback(text.length());
                   } else {
                     if (yylength() > 0) return RUBY_CODE_CHARACTERS;
                   }
            }
          case 32: break;
          case 7:
            {
                    yybegin(RHTML_SCRIPTLET_END_STATE);
                    return OMIT_NEW_LINE;
                  }
          case 33: break;
          case 14:
            { yybegin(YYINITIAL);
                   return ERB_EXPRESSION_END;
            }
          case 34: break;
          case 25:
            { yybegin(IN_RHTML_GRAPHQL_STATE);
                   return ERB_GRAPHQL_START; }
          case 35: break;
          case 13:
            { yybegin(YYINITIAL);
                   return ERB_SCRIPTLET_END;
            }
          case 36: break;
          case 5:
            {
                    String text = yytext().toString();
                    if (text.startsWith("%>")) {
                      yybegin(RHTML_GRAPHQL_END_STATE);
                      yypushback(text.length());
                    } else {
                      if (yylength() > 0) return GRAPHQL_TEMPLATE_BLOCK;
                    }
                  }
          case 37: break;
          case 6:
            {
                    return FLEX_ERROR;
                  }
          case 38: break;
          case 2:
            {
                    String text = yytext().toString();
                    if (text.startsWith("%>")) {
                      yybegin(RHTML_SCRIPTLET_END_STATE);
                      yypushback(text.length());
                    } else {
                      if (yylength() > 0) return RUBY_CODE_CHARACTERS;
                    }
                  }
          case 39: break;
          case 9:
            {
                    yybegin(RHTML_EXPRESSION_END_STATE);
                    return OMIT_NEW_LINE;
                  }
          case 40: break;
          case 20:
            { yybegin(IN_RHTML_EXPRESSION_STATE);
                   return ERB_EXPRESSION_START;
            }
          case 41: break;
          case 23:
            { yypushback(getTagLength(false, false));
                   yybegin(RHTML_GRAPHQL_END_STATE);
                   String text = yytext().toString();
                   if (text.startsWith("%>")) {
                     yypushback(text.length());
                   } else {
                     if (yylength() > 0) return GRAPHQL_TEMPLATE_BLOCK;
                   }
            }
          case 42: break;
          case 22:
            { yypushback(getTagLength(false, false));
                   yybegin(RHTML_EXPRESSION_END_STATE);
                   if (yylength() != 0) {
                     return RUBY_CODE_CHARACTERS;
                   }
            }
          case 43: break;
          case 19:
            { yybegin(IN_RHTML_COMMENT_STATE);
                   return ERB_COMMENT_START;
            }
          case 44: break;
          case 3:
            { return RUBY_CODE_CHARACTERS;
            }
          case 45: break;
          case 10:
            { yypushback(getTagLength(false, true));
                   yybegin(IN_RHTML_COMMENT_PROCESS_LINE_STATE);
                   String currText = yytext().toString();
                   int curLen = currText.length();
                   if (curLen != 0) {
                     if (currText.trim().length() == 0) {
                       return ERB_COMMENT_WSL;
                     } else if (!currText.startsWith("%>")) {
                       return ERB_COMMENT_CHARACTERS;
                     }
                     yypushback(curLen);
                   }
            }
          case 46: break;
          case 4:
            { String currText = yytext().toString();
                   if (!currText.startsWith("%>")) {
                     return ERB_COMMENT_CHARACTERS;
                   } else {
                     yybegin(IN_RHTML_COMMENT_PROCESS_LINE_STATE);
                     yypushback(currText.length());
                   }
            }
          case 47: break;
          case 16:
            { yybegin(YYINITIAL);
                   return ERB_COMMENT_END;
            }
          case 48: break;
          case 8:
            {
                    yybegin(IN_RHTML_SCRIPTLET_STATE);
                    return OMIT_NEW_LINE;
                  }
          case 49: break;
          case 26:
            {
                  }
          case 50: break;
          case 15:
            { yypushback(2);
                   yybegin(RHTML_COMMENT_END_STATE);
            }
          case 51: break;
          case 11:
            { yybegin(IN_RHTML_COMMENT_STATE);
                   return ERB_COMMENT_EOL;
            }
          case 52: break;
          default:
            scanError(NO_MATCH);
        }
      }
    }
  }


}
