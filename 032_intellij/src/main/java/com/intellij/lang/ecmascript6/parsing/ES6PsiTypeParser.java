package com.intellij.lang.ecmascript6.parsing;

import com.intellij.lang.javascript.parsing.JSPsiTypeParser;

/**
 * Type parser of the ECMAScript 6 dialects; the TypeScript and Flow type parsers build on it.
 */
public class ES6PsiTypeParser<P extends ES6Parser> extends JSPsiTypeParser<P> {
  protected ES6PsiTypeParser(P parser) {
    super(parser);
  }
}
