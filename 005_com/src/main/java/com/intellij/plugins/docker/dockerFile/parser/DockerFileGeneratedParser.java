/*
 * Builds the PSI tree of a Dockerfile from the lexer's token stream by recursive descent. root
 * keeps calling command, which picks one instruction rule by its leading keyword token. Each
 * instruction rule descends into shared rules for values, names, paths, quoted strings and
 * variable references. Every rule receives the shared PsiBuilder and a nesting level l, returns
 * whether it matched, and wraps what it consumed in a marker that is completed with an element
 * type, dropped, or rolled back. Pinned rules keep a partial node and report errors once their
 * leading token has matched, and commandRecover lets parsing skip ahead to the next instruction
 * keyword. parseLight can also start directly at one of the public rules when only that element
 * type must be parsed.
 */
package com.intellij.plugins.docker.dockerFile.parser;

import com.intellij.lang.ASTNode;
import com.intellij.lang.LightPsiParser;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiBuilder.Marker;
import com.intellij.lang.PsiParser;
import com.intellij.lang.parser.GeneratedParserUtilBase.Parser;
import com.intellij.psi.tree.IElementType;

import static com.intellij.docker.dockerFile.parser.DockerFileGeneratedParserUtil.*;
import static com.intellij.plugins.docker.dockerFile.lexer.DockerTokenTypes.*;

/**
 * Implements both the tree-returning and the light parser interfaces; every rule method is static
 * and keeps no fields of its own, so all state the rules share lives in the PsiBuilder passed down
 * the calls.
 */
public class DockerFileGeneratedParser implements PsiParser, LightPsiParser {

  /**
   * Runs the light parse and then returns the tree the builder assembled; the root marker
   * completed at the end of parseLight becomes the returned node.
   */
  public ASTNode parse(IElementType t, PsiBuilder b) {
    parseLight(t, b);
    return b.getTreeBuilt();
  }

  /**
   * Dispatches on the requested element type t: each listed type starts at its own public rule at
   * level 0, and any other type, such as the file element, parses the whole stream through root.
   */
  public void parseLight(IElementType t, PsiBuilder b) {
    boolean r;
    // adapt_builder_ returns a wrapping builder that carries the error-tracking state used by the
    // section helpers; b is reassigned so every rule below works on that wrapper rather than the
    // raw builder.
    b = adapt_builder_(t, b, this, null);
    // Outermost marker, completed as t by the exit_section_ call after the dispatch whatever the
    // chosen rule returned.
    Marker m = enter_section_(b, 0, _COLLAPSE_, null);
    if (t == ADD_OR_COPY_COMMAND) {
      r = addOrCopyCommand(b, 0);
    }
    else if (t == ANY_VALUE) {
      r = anyValue(b, 0);
    }
    else if (t == ARG_COMMAND) {
      r = argCommand(b, 0);
    }
    else if (t == ARG_DECLARATION) {
      r = argDeclaration(b, 0);
    }
    else if (t == CMD_COMMAND) {
      r = cmdCommand(b, 0);
    }
    else if (t == ENTRYPOINT_COMMAND) {
      r = entrypointCommand(b, 0);
    }
    else if (t == ENV_COMMAND) {
      r = envCommand(b, 0);
    }
    else if (t == ENV_REGULAR_DECLARATION) {
      r = envRegularDeclaration(b, 0);
    }
    else if (t == ENV_UNSTRUCTURED_DECLARATION) {
      r = envUnstructuredDeclaration(b, 0);
    }
    else if (t == EXPOSE_COMMAND) {
      r = exposeCommand(b, 0);
    }
    else if (t == FILE_OR_URL) {
      r = fileOrUrl(b, 0);
    }
    else if (t == FROM_COMMAND) {
      r = fromCommand(b, 0);
    }
    else if (t == FROM_STAGE_DECLARATION) {
      r = fromStageDeclaration(b, 0);
    }
    else if (t == HEALTH_CHECK_COMMAND) {
      r = healthCheckCommand(b, 0);
    }
    else if (t == LABEL_COMMAND) {
      r = labelCommand(b, 0);
    }
    else if (t == LABEL_DEF) {
      r = labelDef(b, 0);
    }
    else if (t == LABEL_KEY) {
      r = labelKey(b, 0);
    }
    else if (t == MAINTAINER_COMMAND) {
      r = maintainerCommand(b, 0);
    }
    else if (t == NAME_CHAIN) {
      r = nameChain(b, 0);
    }
    else if (t == ONBUILD_COMMAND) {
      r = onbuildCommand(b, 0);
    }
    else if (t == PARAMETERS_IN_JSON_FORM) {
      r = parametersInJsonForm(b, 0);
    }
    else if (t == PATH_SEGMENT) {
      r = pathSegment(b, 0);
    }
    else if (t == REGULAR_OPTION) {
      r = regularOption(b, 0);
    }
    else if (t == REGULAR_VALUE) {
      r = regularValue(b, 0);
    }
    else if (t == RUN_COMMAND) {
      r = runCommand(b, 0);
    }
    else if (t == SHELL_COMMAND) {
      r = shellCommand(b, 0);
    }
    else if (t == STOP_SIGNAL_COMMAND) {
      r = stopSignalCommand(b, 0);
    }
    else if (t == STRING_LITERAL) {
      r = stringLiteral(b, 0);
    }
    else if (t == USER_COMMAND) {
      r = userCommand(b, 0);
    }
    else if (t == VARIABLE_REF_FULL) {
      r = variableRefFull(b, 0);
    }
    else if (t == VARIABLE_REF_POST_PROCESSING) {
      r = variableRefPostProcessing(b, 0);
    }
    else if (t == VARIABLE_REF_SIMPLE) {
      r = variableRefSimple(b, 0);
    }
    else if (t == VOLUME_COMMAND) {
      r = volumeCommand(b, 0);
    }
    else if (t == WORKDIR_COMMAND) {
      r = workdirCommand(b, 0);
    }
    else {
      // Fallback used for the file element and for any type without a dedicated branch above.
      r = parse_root_(t, b, 0);
    }
    // TRUE_CONDITION acts as a recovery predicate that accepts every token, so any input the
    // chosen rule left unparsed is consumed into this section and the whole range ends up under t
    // even when parsing stopped early.
    exit_section_(b, 0, m, t, r, true, TRUE_CONDITION);
  }

  protected boolean parse_root_(IElementType t, PsiBuilder b, int l) {
    // Starts root one level deeper than the entry section so the level counting for
    // recursion_guard_ continues from here.
    return root(b, l + 1);
  }

  /* ********************************************************** */
  // (ADD|COPY) regularOption* ( fileOrUrl+ | parametersInJsonForm )
  public static boolean addOrCopyCommand(PsiBuilder b, int l) {
    // recursion_guard_ fails the rule once the nesting level l grows past the helper's limit,
    // which bounds recursion through command and onbuildCommand; every rule below begins with the
    // same guard.
    if (!recursion_guard_(b, l, "addOrCopyCommand")) return false;
    // Fast rejection: unless the next token is ADD or COPY the rule fails before any marker is
    // opened; the quoted frame name is what error messages use for this rule.
    if (!nextTokenIs(b, "<add or copy command>", ADD, COPY)) return false;
    boolean r, p;
    Marker m = enter_section_(b, l, _NONE_, ADD_OR_COPY_COMMAND, "<add or copy command>");
    // Once the keyword is read, p pins the rule, so the method returns true and keeps the
    // ADD_OR_COPY_COMMAND node even when the rest is missing, with the errors placed inside it.
    r = addOrCopyCommand_0(b, l + 1);
    p = r; // pin = 1
    // report_error_ records an error when its argument is false but returns that same value;
    // regularOption* always succeeds, so r stays true here whenever the keyword matched.
    r = r && report_error_(b, addOrCopyCommand_1(b, l + 1));
    // The form p && part && r attempts the file part whenever the keyword matched, even after an
    // earlier failure, so later pieces still get parsed; example: a bare COPY pins, fails here,
    // and the method still returns true.
    r = p && addOrCopyCommand_2(b, l + 1) && r;
    // With pinned true, exit_section_ keeps the node and reports the failure instead of rolling
    // the builder back.
    exit_section_(b, l, m, r, p, null);
    return r || p;
  }

  // ADD|COPY
  private static boolean addOrCopyCommand_0(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "addOrCopyCommand_0")) return false;
    boolean r;
    // Unnamed marker: exit_section_ drops it on success and rolls the builder back on failure, the
    // pattern every small choice helper in this class follows.
    Marker m = enter_section_(b);
    r = consumeToken(b, ADD);
    if (!r) r = consumeToken(b, COPY);
    exit_section_(b, m, null, r);
    return r;
  }

  // regularOption*
  private static boolean addOrCopyCommand_1(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "addOrCopyCommand_1")) return false;
    // c holds the token position before each repetition so the guard below can tell whether that
    // repetition consumed anything.
    int c = current_position_(b);
    while (true) {
      if (!regularOption(b, l + 1)) break;
      // empty_element_parsed_guard_ ends the loop when an iteration succeeded without advancing,
      // which would otherwise repeat forever.
      if (!empty_element_parsed_guard_(b, "addOrCopyCommand_1", c)) break;
      c = current_position_(b);
    }
    // Zero repetitions still count as a match, so this helper never fails.
    return true;
  }

  // fileOrUrl+ | parametersInJsonForm
  private static boolean addOrCopyCommand_2(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "addOrCopyCommand_2")) return false;
    boolean r;
    Marker m = enter_section_(b);
    // Paths are tried first; a leading '[' is not accepted by pathSegment, so fileOrUrl fails on
    // it and control falls through to parametersInJsonForm. Example: COPY ["a", "b"] takes the
    // JSON branch.
    r = addOrCopyCommand_2_0(b, l + 1);
    if (!r) r = parametersInJsonForm(b, l + 1);
    exit_section_(b, m, null, r);
    return r;
  }

  // fileOrUrl+
  private static boolean addOrCopyCommand_2_0(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "addOrCopyCommand_2_0")) return false;
    boolean r;
    Marker m = enter_section_(b);
    // One fileOrUrl is required; while (r) skips the loop entirely when it failed, and consecutive
    // FILE_OR_URL nodes are split wherever fileOrUrl's own notSkippedSpace check stopped the
    // previous one.
    r = fileOrUrl(b, l + 1);
    int c = current_position_(b);
    while (r) {
      if (!fileOrUrl(b, l + 1)) break;
      if (!empty_element_parsed_guard_(b, "addOrCopyCommand_2_0", c)) break;
      c = current_position_(b);
    }
    exit_section_(b, m, null, r);
    return r;
  }

  /* ********************************************************** */
  // name | literal | parens | operator | punctuation
  static boolean almostAnything(PsiBuilder b, int l) {
    // Helper with no node of its own; only the nodes built by its alternatives appear in the tree.
    if (!recursion_guard_(b, l, "almostAnything")) return false;
    // The lookahead set is the union of the first tokens of the five alternatives; ASSIGN, LCURLY
    // and RCURLY are absent, so callers decide separately whether to accept those.
    if (!nextTokenIs(b, "", DOLLAR, LPAREN, RPAREN, COMMA,
      DOT, LBRACKET, RBRACKET, COMPOSITE_OPERATOR,
      FLOATING_POINT_LITERAL, IDENTIFIER, INTEGER_LITERAL, OTHER_PUNCT,
      QUOTE, SIMPLE_OPERATOR, VERSION_LITERAL)) return false;
    boolean r;
    Marker m = enter_section_(b);
    // The alternatives begin with disjoint tokens (IDENTIFIER or DOLLAR, quotes and numbers,
    // brackets, operators, punctuation), so at most one of them can start on a given token.
    r = name(b, l + 1);
    if (!r) r = literal(b, l + 1);
    if (!r) r = parens(b, l + 1);
    if (!r) r = operator(b, l + 1);
    if (!r) r = punctuation(b, l + 1);
    exit_section_(b, m, null, r);
    return r;
  }

  /* ********************************************************** */
  // LCURLY | RCURLY | almostAnything
  static boolean anyButAssign(PsiBuilder b, int l) {
    // Adds both curly braces to almostAnything; ASSIGN is the one value token left out, which is
    // what lets regularValue and labelKey stop in front of '='.
    if (!recursion_guard_(b, l, "anyButAssign")) return false;
    if (!nextTokenIs(b, "", DOLLAR, LPAREN, RPAREN, COMMA,
      DOT, LBRACKET, RBRACKET, LCURLY,
      RCURLY, COMPOSITE_OPERATOR, FLOATING_POINT_LITERAL, IDENTIFIER,
      INTEGER_LITERAL, OTHER_PUNCT, QUOTE, SIMPLE_OPERATOR,
      VERSION_LITERAL)) return false;
    boolean r;
    Marker m = enter_section_(b);
    r = consumeToken(b, LCURLY);
    if (!r) r = consumeToken(b, RCURLY);
    if (!r) r = almostAnything(b, l + 1);
    exit_section_(b, m, null, r);
    return r;
  }

  /* ********************************************************** */
  // anyButAssign everything
  public static boolean anyValue(PsiBuilder b, int l) {
    // A value must begin with a token other than '=' but may then run on through any tokens, '='
    // included; example: ARG NAME=a=b yields one ANY_VALUE covering a=b.
    if (!recursion_guard_(b, l, "anyValue")) return false;
    if (!nextTokenIs(b, "<any value>", DOLLAR, LPAREN, RPAREN, COMMA,
      DOT, LBRACKET, RBRACKET, LCURLY,
      RCURLY, COMPOSITE_OPERATOR, FLOATING_POINT_LITERAL, IDENTIFIER,
      INTEGER_LITERAL, OTHER_PUNCT, QUOTE, SIMPLE_OPERATOR,
      VERSION_LITERAL)) return false;
    boolean r;
    // _NONE_ section typed ANY_VALUE: success completes the node, and failure rolls it back
    // because the pinned argument below is false.
    Marker m = enter_section_(b, l, _NONE_, ANY_VALUE, "<any value>");
    r = anyButAssign(b, l + 1);
    // everything accepts zero tokens, so a one-token value is complete here; it stops at the first
    // instruction keyword, since no keyword type is among the accepted tokens.
    r = r && everything(b, l + 1);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  /* ********************************************************** */
  // ARG argDeclaration
  public static boolean argCommand(PsiBuilder b, int l) {
    // ARG followed by one declaration.
    if (!recursion_guard_(b, l, "argCommand")) return false;
    if (!nextTokenIs(b, ARG)) return false;
    boolean r, p;
    Marker m = enter_section_(b, l, _NONE_, ARG_COMMAND, null);
    r = consumeToken(b, ARG);
    // Pinning on ARG means a bare ARG still yields an ARG_COMMAND node carrying an error instead
    // of failing the enclosing command.
    p = r; // pin = 1
    r = r && argDeclaration(b, l + 1);
    exit_section_(b, l, m, r, p, null);
    return r || p;
  }

  /* ********************************************************** */
  // IDENTIFIER assignment?
  public static boolean argDeclaration(PsiBuilder b, int l) {
    // Lookahead on IDENTIFIER so a missing name fails before any marker is opened.
    if (!recursion_guard_(b, l, "argDeclaration")) return false;
    if (!nextTokenIs(b, IDENTIFIER)) return false;
    boolean r, p;
    Marker m = enter_section_(b, l, _NONE_, ARG_DECLARATION, null);
    r = consumeToken(b, IDENTIFIER);
    p = r; // pin = 1
    // The optional assignment always returns true, so once the name is read this rule succeeds.
    r = r && argDeclaration_1(b, l + 1);
    exit_section_(b, l, m, r, p, null);
    return r || p;
  }

  // assignment?
  private static boolean argDeclaration_1(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "argDeclaration_1")) return false;
    // The result is ignored: a declaration without '=' is valid, and a pinned but incomplete
    // assignment has already reported its own error.
    argDeclaration_1_0(b, l + 1);
    return true;
  }

  // assignment
  private static boolean argDeclaration_1_0(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "argDeclaration_1_0")) return false;
    boolean r, p;
    Marker m = enter_section_(b, l, _NONE_);
    // '=' pins; example: ARG X= with nothing after keeps the '=' consumed and reports the missing
    // anyValue rather than rolling back to plain X.
    r = consumeToken(b, ASSIGN);
    p = r; // pin = 1
    r = r && anyValue(b, l + 1);
    exit_section_(b, l, m, r, p, null);
    return r || p;
  }

  /* ********************************************************** */
  // CMD cmdCommand_1
  public static boolean cmdCommand(PsiBuilder b, int l) {
    // CMD followed by one argument form.
    if (!recursion_guard_(b, l, "cmdCommand")) return false;
    if (!nextTokenIs(b, CMD)) return false;
    boolean r, p;
    Marker m = enter_section_(b, l, _NONE_, CMD_COMMAND, null);
    r = consumeToken(b, CMD);
    p = r; // pin = 1
    // Because CMD pins, a bare CMD yields a CMD_COMMAND node with an error and command still
    // returns true.
    r = r && cmdCommand_1(b, l + 1);
    exit_section_(b, l, m, r, p, null);
    return r || p;
  }

  // parametersInJsonForm | something
  private static boolean cmdCommand_1(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "cmdCommand_1")) return false;
    boolean r;
    Marker m = enter_section_(b);
    // The JSON branch pins on '[', so once a bracket is read the free-form branch is never tried,
    // even though something could also start with '['; example: CMD ["a" b] reads '[' and "a",
    // fails on b, returns true, and leaves b ] to command's recovery.
    r = parametersInJsonForm(b, l + 1);
    if (!r) r = something(b, l + 1);
    exit_section_(b, m, null, r);
    return r;
  }

  /* ********************************************************** */
  // execOrShellGroup | oneParameterGroup | fileOrUrlGroup | keyValueGroup |
  // fromCommand | shellCommand | healthCheckCommand | onbuildCommand
  static boolean command(PsiBuilder b, int l) {
    // Each alternative checks its own leading keyword, so the order only decides which wrapper is
    // asked first; a token that is no instruction keyword makes all eight fail.
    if (!recursion_guard_(b, l, "command")) return false;
    boolean r;
    Marker m = enter_section_(b, l, _NONE_);
    r = execOrShellGroup(b, l + 1);
    if (!r) r = oneParameterGroup(b, l + 1);
    if (!r) r = fileOrUrlGroup(b, l + 1);
    if (!r) r = keyValueGroup(b, l + 1);
    if (!r) r = fromCommand(b, l + 1);
    if (!r) r = shellCommand(b, l + 1);
    if (!r) r = healthCheckCommand(b, l + 1);
    if (!r) r = onbuildCommand(b, l + 1);
    // commandRecover_parser_ is the recovery predicate: after the attempt, tokens that are not
    // instruction keywords are consumed as an error, so a damaged or over-long command does not
    // break the parse of the next instruction.
    exit_section_(b, l, m, r, false, commandRecover_parser_);
    return r;
  }

  /* ********************************************************** */
  // !any_docker_keyword
  static boolean commandRecover(PsiBuilder b, int l) {
    // Negative lookahead: true exactly when the next token is not one of the instruction keywords,
    // and also true at end of input because no keyword can be consumed there.
    if (!recursion_guard_(b, l, "commandRecover")) return false;
    boolean r;
    // A _NOT_ section always rolls back, so the keyword that commandRecover_0 consumes for the
    // test is given back and this predicate never moves the position.
    Marker m = enter_section_(b, l, _NOT_);
    r = !commandRecover_0(b, l + 1);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  // CMD|ENTRYPOINT|RUN|EXPOSE|USER|MAINTAINER|STOPSIGNAL|VOLUME|ADD|COPY|WORKDIR|ENV|ARG|LABEL|FROM|SHELL|HEALTHCHECK|ONBUILD
  private static boolean commandRecover_0(PsiBuilder b, int l) {
    // This keyword list must stay in step with the instructions command accepts; a keyword missing
    // here would be swallowed by recovery instead of starting a new command.
    if (!recursion_guard_(b, l, "commandRecover_0")) return false;
    boolean r;
    Marker m = enter_section_(b);
    r = consumeToken(b, CMD);
    if (!r) r = consumeToken(b, ENTRYPOINT);
    if (!r) r = consumeToken(b, RUN);
    if (!r) r = consumeToken(b, EXPOSE);
    if (!r) r = consumeToken(b, USER);
    if (!r) r = consumeToken(b, MAINTAINER);
    if (!r) r = consumeToken(b, STOPSIGNAL);
    if (!r) r = consumeToken(b, VOLUME);
    if (!r) r = consumeToken(b, ADD);
    if (!r) r = consumeToken(b, COPY);
    if (!r) r = consumeToken(b, WORKDIR);
    if (!r) r = consumeToken(b, ENV);
    if (!r) r = consumeToken(b, ARG);
    if (!r) r = consumeToken(b, LABEL);
    if (!r) r = consumeToken(b, FROM);
    if (!r) r = consumeToken(b, SHELL);
    if (!r) r = consumeToken(b, HEALTHCHECK);
    if (!r) r = consumeToken(b, ONBUILD);
    exit_section_(b, m, null, r);
    return r;
  }

  /* ********************************************************** */
  // ENTRYPOINT entrypointCommand_1
  public static boolean entrypointCommand(PsiBuilder b, int l) {
    // ENTRYPOINT followed by one argument form.
    if (!recursion_guard_(b, l, "entrypointCommand")) return false;
    if (!nextTokenIs(b, ENTRYPOINT)) return false;
    boolean r, p;
    Marker m = enter_section_(b, l, _NONE_, ENTRYPOINT_COMMAND, null);
    r = consumeToken(b, ENTRYPOINT);
    p = r; // pin = 1
    // Pinned on ENTRYPOINT, so a missing argument is reported inside an ENTRYPOINT_COMMAND node
    // instead of failing the command.
    r = r && entrypointCommand_1(b, l + 1);
    exit_section_(b, l, m, r, p, null);
    return r || p;
  }

  // parametersInJsonForm | something
  private static boolean entrypointCommand_1(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "entrypointCommand_1")) return false;
    boolean r;
    Marker m = enter_section_(b);
    // As for CMD, the JSON array is tried first and pins on '[', so the free-form branch only sees
    // arguments that do not begin with a bracket.
    r = parametersInJsonForm(b, l + 1);
    if (!r) r = something(b, l + 1);
    exit_section_(b, m, null, r);
    return r;
  }

  /* ********************************************************** */
  // ENV envDeclaration
  public static boolean envCommand(PsiBuilder b, int l) {
    // ENV pins, so a bare ENV still yields an ENV_COMMAND node, with the missing declaration
    // reported inside it.
    if (!recursion_guard_(b, l, "envCommand")) return false;
    if (!nextTokenIs(b, ENV)) return false;
    boolean r, p;
    Marker m = enter_section_(b, l, _NONE_, ENV_COMMAND, null);
    r = consumeToken(b, ENV);
    p = r; // pin = 1
    r = r && envDeclaration(b, l + 1);
    exit_section_(b, l, m, r, p, null);
    return r || p;
  }

  /* ********************************************************** */
  // envRegularDeclaration+ | envUnstructuredDeclaration
  static boolean envDeclaration(PsiBuilder b, int l) {
    // Key=value pairs are tried first; the unstructured form applies only if not even one pair
    // parses. Example: ENV A=1 B=2 gives two ENV_REGULAR_DECLARATION nodes, while ENV A 1 gives
    // one ENV_UNSTRUCTURED_DECLARATION.
    if (!recursion_guard_(b, l, "envDeclaration")) return false;
    if (!nextTokenIs(b, IDENTIFIER)) return false;
    boolean r;
    Marker m = enter_section_(b);
    r = envDeclaration_0(b, l + 1);
    if (!r) r = envUnstructuredDeclaration(b, l + 1);
    exit_section_(b, m, null, r);
    return r;
  }

  // envRegularDeclaration+
  private static boolean envDeclaration_0(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "envDeclaration_0")) return false;
    boolean r;
    Marker m = enter_section_(b);
    // At least one pair is required; a later name without '=' (ENV A=1 B 2) rolls back only that
    // attempt, ends the loop, and leaves B 2 to command's recovery.
    r = envRegularDeclaration(b, l + 1);
    int c = current_position_(b);
    while (r) {
      if (!envRegularDeclaration(b, l + 1)) break;
      if (!empty_element_parsed_guard_(b, "envDeclaration_0", c)) break;
      c = current_position_(b);
    }
    exit_section_(b, m, null, r);
    return r;
  }

  /* ********************************************************** */
  // IDENTIFIER ASSIGN regularValue
  public static boolean envRegularDeclaration(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "envRegularDeclaration")) return false;
    if (!nextTokenIs(b, IDENTIFIER)) return false;
    boolean r, p;
    Marker m = enter_section_(b, l, _NONE_, ENV_REGULAR_DECLARATION, null);
    // consumeTokens with pin 2 reads IDENTIFIER then ASSIGN, so p is true only when both were
    // read; a name alone rolls back completely, which is what lets envUnstructuredDeclaration
    // retry from the same name.
    r = consumeTokens(b, 2, IDENTIFIER, ASSIGN);
    p = r; // pin = 2
    // Unlike anyValue, regularValue stops at '=' and wherever its notSkippedSpace check fails,
    // which is what lets several pairs share one instruction.
    r = r && regularValue(b, l + 1);
    exit_section_(b, l, m, r, p, null);
    return r || p;
  }

  /* ********************************************************** */
  // IDENTIFIER anyValue
  public static boolean envUnstructuredDeclaration(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "envUnstructuredDeclaration")) return false;
    if (!nextTokenIs(b, IDENTIFIER)) return false;
    boolean r;
    // Plain marker completed as ENV_UNSTRUCTURED_DECLARATION only on full success; with no pin, a
    // name with no value after it rolls back entirely.
    Marker m = enter_section_(b);
    r = consumeToken(b, IDENTIFIER);
    // anyValue swallows everything up to the next instruction keyword, '=' included, so the
    // unstructured form always takes the rest of the instruction.
    r = r && anyValue(b, l + 1);
    exit_section_(b, m, ENV_UNSTRUCTURED_DECLARATION, r);
    return r;
  }

  /* ********************************************************** */
  // (ASSIGN | anyButAssign)*
  static boolean everything(PsiBuilder b, int l) {
    // Zero or more value tokens, '=' included; the loop ends at the first token that is neither
    // ASSIGN nor one of the tokens anyButAssign accepts, such as an instruction keyword.
    if (!recursion_guard_(b, l, "everything")) return false;
    int c = current_position_(b);
    while (true) {
      if (!everything_0(b, l + 1)) break;
      if (!empty_element_parsed_guard_(b, "everything", c)) break;
      c = current_position_(b);
    }
    return true;
  }

  // ASSIGN | anyButAssign
  private static boolean everything_0(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "everything_0")) return false;
    boolean r;
    Marker m = enter_section_(b);
    // ASSIGN is tried as a plain token before anyButAssign, which would never accept it.
    r = consumeToken(b, ASSIGN);
    if (!r) r = anyButAssign(b, l + 1);
    exit_section_(b, m, null, r);
    return r;
  }

  /* ********************************************************** */
  // cmd command | entrypoint command | run command
  static boolean execOrShellGroup(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "execOrShellGroup")) return false;
    // Shared lookahead for the three instructions that accept either the JSON array or free-form
    // arguments.
    if (!nextTokenIs(b, "", CMD, ENTRYPOINT, RUN)) return false;
    boolean r;
    Marker m = enter_section_(b);
    // Each alternative repeats its own keyword check, so only the one matching the current keyword
    // can succeed.
    r = cmdCommand(b, l + 1);
    if (!r) r = entrypointCommand(b, l + 1);
    if (!r) r = runCommand(b, l + 1);
    exit_section_(b, m, null, r);
    return r;
  }

  /* ********************************************************** */
  // EXPOSE something
  public static boolean exposeCommand(PsiBuilder b, int l) {
    // EXPOSE followed by at least one value token; all tokens up to the next instruction keyword,
    // '=' included, land in the EXPOSE_COMMAND node.
    if (!recursion_guard_(b, l, "exposeCommand")) return false;
    if (!nextTokenIs(b, EXPOSE)) return false;
    boolean r, p;
    Marker m = enter_section_(b, l, _NONE_, EXPOSE_COMMAND, null);
    r = consumeToken(b, EXPOSE);
    p = r; // pin = 1
    // something needs at least one token, so with the pin on EXPOSE a bare EXPOSE returns true
    // with a reported error.
    r = r && something(b, l + 1);
    exit_section_(b, l, m, r, p, null);
    return r || p;
  }

  /* ********************************************************** */
  // pathSegment (<<notSkippedSpace>> pathSegment)*
  public static boolean fileOrUrl(PsiBuilder b, int l) {
    // No fast lookahead, so a FILE_OR_URL marker is opened on every call and rolled back when the
    // first pathSegment fails.
    if (!recursion_guard_(b, l, "fileOrUrl")) return false;
    boolean r;
    Marker m = enter_section_(b, l, _NONE_, FILE_OR_URL, "< file or url>");
    r = pathSegment(b, l + 1);
    // The trailing segments are optional, so a single pathSegment is already a complete path.
    r = r && fileOrUrl_1(b, l + 1);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  // (<<notSkippedSpace>> pathSegment)*
  private static boolean fileOrUrl_1(PsiBuilder b, int l) {
    // Further segments are chained only while the notSkippedSpace check before each one succeeds;
    // the first failed check ends this path and the caller's loop may start a new fileOrUrl.
    if (!recursion_guard_(b, l, "fileOrUrl_1")) return false;
    int c = current_position_(b);
    while (true) {
      if (!fileOrUrl_1_0(b, l + 1)) break;
      if (!empty_element_parsed_guard_(b, "fileOrUrl_1", c)) break;
      c = current_position_(b);
    }
    return true;
  }

  // <<notSkippedSpace>> pathSegment
  private static boolean fileOrUrl_1_0(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "fileOrUrl_1_0")) return false;
    boolean r;
    Marker m = enter_section_(b);
    // The check runs before the segment; when either fails the pair rolls back, so nothing is
    // consumed by the failed attempt.
    r = notSkippedSpace(b, l + 1);
    r = r && pathSegment(b, l + 1);
    exit_section_(b, m, null, r);
    return r;
  }

  /* ********************************************************** */
  // volume command| addOrCopy command | workdir command
  static boolean fileOrUrlGroup(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "fileOrUrlGroup")) return false;
    // Lookahead on the keywords of the three path-taking instructions.
    if (!nextTokenIs(b, "", ADD, COPY, VOLUME, WORKDIR)) return false;
    boolean r;
    Marker m = enter_section_(b);
    // Each alternative checks its own keyword, so ADD and COPY can only reach addOrCopyCommand.
    r = volumeCommand(b, l + 1);
    if (!r) r = addOrCopyCommand(b, l + 1);
    if (!r) r = workdirCommand(b, l + 1);
    exit_section_(b, m, null, r);
    return r;
  }

  /* ********************************************************** */
  // FROM nameChain fromCommand_2 fromCommand_3
  public static boolean fromCommand(PsiBuilder b, int l) {
    // FROM with an image reference, optional ':', '@' or '/' parts, and an optional stage name;
    // example: a reference lexed as repo / img : 1.0 AS build gives nameChain repo, then '/' img
    // and ':' 1.0, then a FROM_STAGE_DECLARATION.
    if (!recursion_guard_(b, l, "fromCommand")) return false;
    if (!nextTokenIs(b, FROM)) return false;
    boolean r, p;
    Marker m = enter_section_(b, l, _NONE_, FROM_COMMAND, null);
    r = consumeToken(b, FROM);
    p = r; // pin = 1
    // report_error_ lets parsing continue after a missing image name, so the following parts and
    // the stage name are still attempted and highlighted.
    r = r && report_error_(b, nameChain(b, l + 1));
    r = p && report_error_(b, fromCommand_2(b, l + 1)) && r;
    // The stage part always returns true, so r here only reflects whether the image name and its
    // parts matched.
    r = p && fromCommand_3(b, l + 1) && r;
    exit_section_(b, l, m, r, p, null);
    return r || p;
  }

  // ((":" | "@" | "/") nameChain)*
  private static boolean fromCommand_2(PsiBuilder b, int l) {
    // Zero or more separator-plus-name parts; the guard below ends the loop if an iteration
    // advanced nothing.
    if (!recursion_guard_(b, l, "fromCommand_2")) return false;
    int c = current_position_(b);
    while (true) {
      if (!fromCommand_2_0(b, l + 1)) break;
      if (!empty_element_parsed_guard_(b, "fromCommand_2", c)) break;
      c = current_position_(b);
    }
    return true;
  }

  // (":" | "@" | "/") nameChain
  private static boolean fromCommand_2_0(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "fromCommand_2_0")) return false;
    boolean r, p;
    // The separator pins, so FROM img: with nothing after the colon keeps the colon and reports
    // the missing nameChain rather than rolling back.
    Marker m = enter_section_(b, l, _NONE_);
    r = fromCommand_2_0_0(b, l + 1);
    p = r; // pin = 1
    r = r && nameChain(b, l + 1);
    exit_section_(b, l, m, r, p, null);
    return r || p;
  }

  // ":" | "@" | "/"
  private static boolean fromCommand_2_0_0(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "fromCommand_2_0_0")) return false;
    boolean r;
    Marker m = enter_section_(b);
    // Matched by token text rather than type, so any token spelled ':', '@' or '/' qualifies as a
    // separator.
    r = consumeToken(b, ":");
    if (!r) r = consumeToken(b, "@");
    if (!r) r = consumeToken(b, "/");
    exit_section_(b, m, null, r);
    return r;
  }

  // fromStageDeclaration?
  private static boolean fromCommand_3(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "fromCommand_3")) return false;
    // The result is ignored: the stage name is optional, and a pinned AS without a name has
    // already reported its error.
    fromStageDeclaration(b, l + 1);
    return true;
  }

  /* ********************************************************** */
  // AS IDENTIFIER
  public static boolean fromStageDeclaration(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "fromStageDeclaration")) return false;
    boolean r, p;
    Marker m = enter_section_(b, l, _NONE_, FROM_STAGE_DECLARATION, "<from stage declaration>");
    // AS is matched by text, not by a keyword type; once it is read the rule pins, so FROM img AS
    // reports the missing IDENTIFIER inside a FROM_STAGE_DECLARATION.
    r = consumeToken(b, "AS");
    p = r; // pin = 1
    r = r && consumeToken(b, IDENTIFIER);
    exit_section_(b, l, m, r, p, null);
    return r || p;
  }

  /* ********************************************************** */
  // HEALTHCHECK (NONE | regularOption* cmdCommand)
  public static boolean healthCheckCommand(PsiBuilder b, int l) {
    // No fast lookahead here, so the HEALTH_CHECK_COMMAND section is opened before HEALTHCHECK is
    // checked and is rolled back when the keyword is absent.
    if (!recursion_guard_(b, l, "healthCheckCommand")) return false;
    boolean r, p;
    Marker m = enter_section_(b, l, _NONE_, HEALTH_CHECK_COMMAND, "<health check command>");
    r = consumeToken(b, HEALTHCHECK);
    p = r; // pin = 1
    r = r && healthCheckCommand_1(b, l + 1);
    // This rule passes commandRecover_parser_ to its own section as well, so tokens after the
    // check are skipped up to the next instruction keyword here too.
    exit_section_(b, l, m, r, p, commandRecover_parser_);
    return r || p;
  }

  // NONE | regularOption* cmdCommand
  private static boolean healthCheckCommand_1(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "healthCheckCommand_1")) return false;
    boolean r;
    Marker m = enter_section_(b);
    // Either the word NONE, matched by text, or options followed by a nested CMD instruction;
    // example: HEALTHCHECK --interval=... CMD x parses one REGULAR_OPTION and a CMD_COMMAND child.
    r = consumeToken(b, "NONE");
    if (!r) r = healthCheckCommand_1_1(b, l + 1);
    exit_section_(b, m, null, r);
    return r;
  }

  // regularOption* cmdCommand
  private static boolean healthCheckCommand_1_1(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "healthCheckCommand_1_1")) return false;
    boolean r;
    Marker m = enter_section_(b);
    r = healthCheckCommand_1_1_0(b, l + 1);
    // cmdCommand needs the CMD keyword, so options without CMD fail this branch and the plain
    // marker rolls the options back as well.
    r = r && cmdCommand(b, l + 1);
    exit_section_(b, m, null, r);
    return r;
  }

  // regularOption*
  private static boolean healthCheckCommand_1_1_0(PsiBuilder b, int l) {
    // Any number of options, including none, before the required CMD.
    if (!recursion_guard_(b, l, "healthCheckCommand_1_1_0")) return false;
    int c = current_position_(b);
    while (true) {
      if (!regularOption(b, l + 1)) break;
      if (!empty_element_parsed_guard_(b, "healthCheckCommand_1_1_0", c)) break;
      c = current_position_(b);
    }
    return true;
  }

  /* ********************************************************** */
  // env command | arg command  | label command
  static boolean keyValueGroup(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "keyValueGroup")) return false;
    // Lookahead on the three keyword-and-value instructions.
    if (!nextTokenIs(b, "", ARG, ENV, LABEL)) return false;
    boolean r;
    Marker m = enter_section_(b);
    // Each alternative checks its own keyword, so the order here has no effect on which one
    // matches.
    r = envCommand(b, l + 1);
    if (!r) r = argCommand(b, l + 1);
    if (!r) r = labelCommand(b, l + 1);
    exit_section_(b, m, null, r);
    return r;
  }

  /* ********************************************************** */
  // LABEL labelCommand_1
  public static boolean labelCommand(PsiBuilder b, int l) {
    // LABEL with one or more key=value pairs.
    if (!recursion_guard_(b, l, "labelCommand")) return false;
    if (!nextTokenIs(b, LABEL)) return false;
    boolean r, p;
    Marker m = enter_section_(b, l, _NONE_, LABEL_COMMAND, null);
    r = consumeToken(b, LABEL);
    // Pinning on LABEL means a LABEL without a valid pair yields a LABEL_COMMAND node with an
    // error.
    p = r; // pin = 1
    r = r && labelCommand_1(b, l + 1);
    exit_section_(b, l, m, r, p, null);
    return r || p;
  }

  // labelDef+
  private static boolean labelCommand_1(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "labelCommand_1")) return false;
    boolean r;
    Marker m = enter_section_(b);
    // The first labelDef is required; further pairs are collected until one fails to start or
    // advance.
    r = labelDef(b, l + 1);
    int c = current_position_(b);
    while (r) {
      if (!labelDef(b, l + 1)) break;
      if (!empty_element_parsed_guard_(b, "labelCommand_1", c)) break;
      c = current_position_(b);
    }
    exit_section_(b, m, null, r);
    return r;
  }

  /* ********************************************************** */
  // labelKey ASSIGN regularValue
  public static boolean labelDef(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "labelDef")) return false;
    // The lookahead set is the first tokens of labelKey: a quote for the string form, and
    // IDENTIFIER, DOLLAR or a number or version token for nameChain.
    if (!nextTokenIs(b, "<label def>", DOLLAR, FLOATING_POINT_LITERAL, IDENTIFIER,
      INTEGER_LITERAL, QUOTE, VERSION_LITERAL)) return false;
    boolean r, p;
    Marker m = enter_section_(b, l, _NONE_, LABEL_DEF, "<label def>");
    // The key and '=' together form the pin, so a key without '=' rolls back and ends the label
    // list, while key= with no value keeps the node and reports the missing value; example: LABEL
    // a=1 b=2 gives two LABEL_DEF nodes.
    r = labelKey(b, l + 1);
    r = r && consumeToken(b, ASSIGN);
    p = r; // pin = 2
    r = r && regularValue(b, l + 1);
    exit_section_(b, l, m, r, p, null);
    return r || p;
  }

  /* ********************************************************** */
  // stringLiteral | nameChain
  public static boolean labelKey(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "labelKey")) return false;
    if (!nextTokenIs(b, "<label key>", DOLLAR, FLOATING_POINT_LITERAL, IDENTIFIER,
      INTEGER_LITERAL, QUOTE, VERSION_LITERAL)) return false;
    boolean r;
    Marker m = enter_section_(b, l, _NONE_, LABEL_KEY, "<label key>");
    // A quoted key is tried before a dotted or dashed name; example: LABEL "my key"=v uses
    // stringLiteral, and LABEL org.x=v uses nameChain.
    r = stringLiteral(b, l + 1);
    if (!r) r = nameChain(b, l + 1);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  /* ********************************************************** */
  // stringLiteral | numberLiteral | VERSION_LITERAL
  static boolean literal(PsiBuilder b, int l) {
    // The lookahead covers exactly the first tokens of the three alternatives.
    if (!recursion_guard_(b, l, "literal")) return false;
    if (!nextTokenIs(b, "", FLOATING_POINT_LITERAL, INTEGER_LITERAL,
      QUOTE, VERSION_LITERAL)) return false;
    boolean r;
    Marker m = enter_section_(b);
    // A string is tried first, then a number, then a version token; their first tokens differ, so
    // at most one can match.
    r = stringLiteral(b, l + 1);
    if (!r) r = numberLiteral(b, l + 1);
    if (!r) r = consumeToken(b, VERSION_LITERAL);
    exit_section_(b, m, null, r);
    return r;
  }

  /* ********************************************************** */
  // MAINTAINER something
  public static boolean maintainerCommand(PsiBuilder b, int l) {
    // MAINTAINER followed by at least one value token, '=' included, up to the next instruction
    // keyword.
    if (!recursion_guard_(b, l, "maintainerCommand")) return false;
    if (!nextTokenIs(b, MAINTAINER)) return false;
    boolean r, p;
    Marker m = enter_section_(b, l, _NONE_, MAINTAINER_COMMAND, null);
    r = consumeToken(b, MAINTAINER);
    p = r; // pin = 1
    // Pinned on MAINTAINER, so a missing value is reported inside the MAINTAINER_COMMAND node.
    r = r && something(b, l + 1);
    exit_section_(b, l, m, r, p, null);
    return r || p;
  }

  /* ********************************************************** */
  // simpleName | variableRef
  static boolean name(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "name")) return false;
    // Lookahead on the first tokens of the two alternatives, IDENTIFIER and DOLLAR.
    if (!nextTokenIs(b, "", DOLLAR, IDENTIFIER)) return false;
    boolean r;
    Marker m = enter_section_(b);
    // A plain IDENTIFIER or a $-reference; their first tokens differ, so the order only matters
    // for speed.
    r = simpleName(b, l + 1);
    if (!r) r = variableRef(b, l + 1);
    exit_section_(b, m, null, r);
    return r;
  }

  /* ********************************************************** */
  // nameChainPiece nameChain_1
  public static boolean nameChain(PsiBuilder b, int l) {
    // The lookahead is nameChainPiece's first tokens; QUOTE is not among them, so a quoted key
    // never reaches this rule.
    if (!recursion_guard_(b, l, "nameChain")) return false;
    if (!nextTokenIs(b, "<name chain>", DOLLAR, FLOATING_POINT_LITERAL, IDENTIFIER,
      INTEGER_LITERAL, VERSION_LITERAL)) return false;
    boolean r;
    Marker m = enter_section_(b, l, _NONE_, NAME_CHAIN, "<name chain>");
    // Pieces joined by '.' or '-'; example: input lexed as a . b - c becomes one NAME_CHAIN over
    // five tokens when none of the notSkippedSpace checks fails.
    r = nameChainPiece(b, l + 1);
    r = r && nameChain_1(b, l + 1);
    // Not pinned, so a chain whose first piece fails rolls back entirely.
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  // nameChain_1_0*
  private static boolean nameChain_1(PsiBuilder b, int l) {
    // Zero or more separator-and-piece groups; a failed group rolls back and ends the chain.
    if (!recursion_guard_(b, l, "nameChain_1")) return false;
    int c = current_position_(b);
    while (true) {
      if (!nameChain_1_0(b, l + 1)) break;
      if (!empty_element_parsed_guard_(b, "nameChain_1", c)) break;
      c = current_position_(b);
    }
    return true;
  }

  // <<notSkippedSpace>> nameChainSeparator <<notSkippedSpace>> nameChainPiece
  private static boolean nameChain_1_0(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "nameChain_1_0")) return false;
    boolean r;
    Marker m = enter_section_(b);
    // The check runs both before and after the separator, so a failed check on either side ends
    // the chain and rolls back the whole group, leaving for example a trailing '-' unconsumed.
    r = notSkippedSpace(b, l + 1);
    r = r && nameChainSeparator(b, l + 1);
    r = r && notSkippedSpace(b, l + 1);
    r = r && nameChainPiece(b, l + 1);
    exit_section_(b, m, null, r);
    return r;
  }

  /* ********************************************************** */
  // name|numberLiteral|VERSION_LITERAL
  static boolean nameChainPiece(PsiBuilder b, int l) {
    // Lookahead lists the first tokens of name, numberLiteral and VERSION_LITERAL.
    if (!recursion_guard_(b, l, "nameChainPiece")) return false;
    if (!nextTokenIs(b, "", DOLLAR, FLOATING_POINT_LITERAL, IDENTIFIER,
      INTEGER_LITERAL, VERSION_LITERAL)) return false;
    boolean r;
    Marker m = enter_section_(b);
    // name is tried first, then the two number types, then a version token; each starts on a
    // different token type.
    r = name(b, l + 1);
    if (!r) r = numberLiteral(b, l + 1);
    if (!r) r = consumeToken(b, VERSION_LITERAL);
    exit_section_(b, m, null, r);
    return r;
  }

  /* ********************************************************** */
  // DOT | "-"
  static boolean nameChainSeparator(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "nameChainSeparator")) return false;
    boolean r;
    Marker m = enter_section_(b);
    // DOT is matched by token type and '-' by text, so any token spelled '-' can join two pieces.
    r = consumeToken(b, DOT);
    if (!r) r = consumeToken(b, "-");
    exit_section_(b, m, null, r);
    return r;
  }

  /* ********************************************************** */
  // INTEGER_LITERAL | FLOATING_POINT_LITERAL
  static boolean numberLiteral(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "numberLiteral")) return false;
    // Lookahead on the two number token types.
    if (!nextTokenIs(b, "", FLOATING_POINT_LITERAL, INTEGER_LITERAL)) return false;
    boolean r;
    Marker m = enter_section_(b);
    // Either number type; no element type is assigned, so the token sits directly under the
    // caller's node.
    r = consumeToken(b, INTEGER_LITERAL);
    if (!r) r = consumeToken(b, FLOATING_POINT_LITERAL);
    exit_section_(b, m, null, r);
    return r;
  }

  /* ********************************************************** */
  // ONBUILD command
  public static boolean onbuildCommand(PsiBuilder b, int l) {
    // ONBUILD pins and then reenters command, so the nested instruction gets the same alternatives
    // and recovery; ONBUILD ONBUILD ... recurses, bounded only by recursion_guard_.
    if (!recursion_guard_(b, l, "onbuildCommand")) return false;
    if (!nextTokenIs(b, ONBUILD)) return false;
    boolean r, p;
    Marker m = enter_section_(b, l, _NONE_, ONBUILD_COMMAND, null);
    r = consumeToken(b, ONBUILD);
    p = r; // pin = 1
    // A missing nested instruction is reported inside the ONBUILD_COMMAND node, and the method
    // still returns true because of the pin.
    r = r && command(b, l + 1);
    exit_section_(b, l, m, r, p, null);
    return r || p;
  }

  /* ********************************************************** */
  // expose command | user command | maintainer command | stop signal command
  static boolean oneParameterGroup(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "oneParameterGroup")) return false;
    // Lookahead on the four instructions that take free-form value tokens.
    if (!nextTokenIs(b, "", EXPOSE, MAINTAINER, STOPSIGNAL, USER)) return false;
    boolean r;
    Marker m = enter_section_(b);
    // Each alternative checks its own keyword, so the order has no effect on which one matches.
    r = exposeCommand(b, l + 1);
    if (!r) r = userCommand(b, l + 1);
    if (!r) r = maintainerCommand(b, l + 1);
    if (!r) r = stopSignalCommand(b, l + 1);
    exit_section_(b, m, null, r);
    return r;
  }

  /* ********************************************************** */
  // COMPOSITE_OPERATOR|SIMPLE_OPERATOR
  static boolean operator(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "operator")) return false;
    // Lookahead on the two operator token types.
    if (!nextTokenIs(b, "", COMPOSITE_OPERATOR, SIMPLE_OPERATOR)) return false;
    boolean r;
    Marker m = enter_section_(b);
    // Either operator type; no node is created for it.
    r = consumeToken(b, COMPOSITE_OPERATOR);
    if (!r) r = consumeToken(b, SIMPLE_OPERATOR);
    exit_section_(b, m, null, r);
    return r;
  }

  /* ********************************************************** */
  // LBRACKET stringLiteral ( COMMA stringLiteral )* RBRACKET
  public static boolean parametersInJsonForm(PsiBuilder b, int l) {
    // '[' pins; after it the first string, the comma-separated rest and ']' are each attempted
    // even if an earlier one failed. Example: ["sh", "-c"] gives two STRING_LITERAL children; []
    // reports the missing string and still consumes ']'.
    if (!recursion_guard_(b, l, "parametersInJsonForm")) return false;
    if (!nextTokenIs(b, LBRACKET)) return false;
    boolean r, p;
    Marker m = enter_section_(b, l, _NONE_, PARAMETERS_IN_JSON_FORM, null);
    r = consumeToken(b, LBRACKET);
    p = r; // pin = 1
    // report_error_ records a missing first string but keeps the chain going, so the closing
    // bracket is still looked for.
    r = r && report_error_(b, stringLiteral(b, l + 1));
    r = p && report_error_(b, parametersInJsonForm_2(b, l + 1)) && r;
    // The closing bracket is consumed whenever it is present, even after an error, which keeps it
    // inside the PARAMETERS_IN_JSON_FORM node.
    r = p && consumeToken(b, RBRACKET) && r;
    exit_section_(b, l, m, r, p, null);
    return r || p;
  }

  // ( COMMA stringLiteral )*
  private static boolean parametersInJsonForm_2(PsiBuilder b, int l) {
    // Zero or more comma-and-string groups; the loop ends at the first token that is not a comma.
    if (!recursion_guard_(b, l, "parametersInJsonForm_2")) return false;
    int c = current_position_(b);
    while (true) {
      if (!parametersInJsonForm_2_0(b, l + 1)) break;
      if (!empty_element_parsed_guard_(b, "parametersInJsonForm_2", c)) break;
      c = current_position_(b);
    }
    return true;
  }

  // COMMA stringLiteral
  private static boolean parametersInJsonForm_2_0(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "parametersInJsonForm_2_0")) return false;
    boolean r, p;
    Marker m = enter_section_(b, l, _NONE_);
    // The comma pins, so a trailing comma before ']' keeps the comma and reports the missing
    // string instead of rolling back.
    r = consumeToken(b, COMMA);
    p = r; // pin = 1
    r = r && stringLiteral(b, l + 1);
    exit_section_(b, l, m, r, p, null);
    return r || p;
  }

  /* ********************************************************** */
  // LPAREN|RPAREN|LBRACKET|RBRACKET
  static boolean parens(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "parens")) return false;
    // Lookahead on the four bracket token types; curly braces are handled by anyButAssign and
    // postProcessingArg instead.
    if (!nextTokenIs(b, "", LPAREN, RPAREN, LBRACKET, RBRACKET)) return false;
    boolean r;
    Marker m = enter_section_(b);
    // Any round or square bracket; none of them gets a node of its own.
    r = consumeToken(b, LPAREN);
    if (!r) r = consumeToken(b, RPAREN);
    if (!r) r = consumeToken(b, LBRACKET);
    if (!r) r = consumeToken(b, RBRACKET);
    exit_section_(b, m, null, r);
    return r;
  }

  /* ********************************************************** */
  // name | literal | "/" | ":" | DOT | "?" | "*"
  public static boolean pathSegment(PsiBuilder b, int l) {
    // No fast lookahead, so a PATH_SEGMENT marker is opened on every call and rolled back when no
    // alternative matches.
    if (!recursion_guard_(b, l, "pathSegment")) return false;
    boolean r;
    Marker m = enter_section_(b, l, _NONE_, PATH_SEGMENT, "<path segment>");
    // name and literal come first, then single tokens: '/', ':', '?' and '*' by text and DOT by
    // type, so these are accepted whatever token type the lexer gave them.
    r = name(b, l + 1);
    if (!r) r = literal(b, l + 1);
    if (!r) r = consumeToken(b, "/");
    if (!r) r = consumeToken(b, ":");
    if (!r) r = consumeToken(b, DOT);
    if (!r) r = consumeToken(b, "?");
    if (!r) r = consumeToken(b, "*");
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  /* ********************************************************** */
  // (almostAnything | LCURLY | ASSIGN)*
  static boolean postProcessingArg(PsiBuilder b, int l) {
    // Zero or more tokens of any kind except RCURLY, so it stops at the brace that closes ${...};
    // example: in ${A:-${B}} the inner ${B} is consumed whole through almostAnything, name and
    // variableRefFull, so its RCURLY does not end the outer reference.
    if (!recursion_guard_(b, l, "postProcessingArg")) return false;
    int c = current_position_(b);
    while (true) {
      if (!postProcessingArg_0(b, l + 1)) break;
      if (!empty_element_parsed_guard_(b, "postProcessingArg", c)) break;
      c = current_position_(b);
    }
    return true;
  }

  // almostAnything | LCURLY | ASSIGN
  private static boolean postProcessingArg_0(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "postProcessingArg_0")) return false;
    boolean r;
    Marker m = enter_section_(b);
    // almostAnything is tried before the braces and ASSIGN, which it never accepts, so all three
    // token kinds are reachable here.
    r = almostAnything(b, l + 1);
    if (!r) r = consumeToken(b, LCURLY);
    if (!r) r = consumeToken(b, ASSIGN);
    exit_section_(b, m, null, r);
    return r;
  }

  /* ********************************************************** */
  // COMMA|DOT|OTHER_PUNCT
  static boolean punctuation(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "punctuation")) return false;
    // Lookahead on the three punctuation token types.
    if (!nextTokenIs(b, "", COMMA, DOT, OTHER_PUNCT)) return false;
    boolean r;
    Marker m = enter_section_(b);
    // DOT is accepted here too, which is why almostAnything can take a '.' through punctuation.
    r = consumeToken(b, COMMA);
    if (!r) r = consumeToken(b, DOT);
    if (!r) r = consumeToken(b, OTHER_PUNCT);
    exit_section_(b, m, null, r);
    return r;
  }

  /* ********************************************************** */
  // "-" "-" IDENTIFIER (ASSIGN regularValue)?
  public static boolean regularOption(PsiBuilder b, int l) {
    // No fast lookahead: a REGULAR_OPTION marker is opened on every call, and a single '-' already
    // pins; example: --from=build reads '-', '-', from, then '=' and the value build.
    if (!recursion_guard_(b, l, "regularOption")) return false;
    boolean r, p;
    Marker m = enter_section_(b, l, _NONE_, REGULAR_OPTION, "<regular option>");
    r = consumeToken(b, "-");
    p = r; // pin = 1
    // After the pin, the second '-' and the IDENTIFIER are each attempted even if the one before
    // failed, so a single '-' yields an option node with errors.
    r = r && report_error_(b, consumeToken(b, "-"));
    r = p && report_error_(b, consumeToken(b, IDENTIFIER)) && r;
    // The value part always returns true, so r here reflects only the two dashes and the name.
    r = p && regularOption_3(b, l + 1) && r;
    exit_section_(b, l, m, r, p, null);
    return r || p;
  }

  // (ASSIGN regularValue)?
  private static boolean regularOption_3(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "regularOption_3")) return false;
    // The result is ignored: an option without '=' is valid, and a pinned '=' without a value has
    // already reported its error.
    regularOption_3_0(b, l + 1);
    return true;
  }

  // ASSIGN regularValue
  private static boolean regularOption_3_0(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "regularOption_3_0")) return false;
    boolean r, p;
    Marker m = enter_section_(b, l, _NONE_);
    // '=' pins, so --opt= with no value keeps the '=' and reports the missing regularValue.
    r = consumeToken(b, ASSIGN);
    p = r; // pin = 1
    r = r && regularValue(b, l + 1);
    exit_section_(b, l, m, r, p, null);
    return r || p;
  }

  /* ********************************************************** */
  // anyButAssign (<<notSkippedSpace>> anyButAssign)*
  public static boolean regularValue(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "regularValue")) return false;
    // Same lookahead as anyButAssign, since the first piece must be one of its tokens.
    if (!nextTokenIs(b, "<regular value>", DOLLAR, LPAREN, RPAREN, COMMA,
      DOT, LBRACKET, RBRACKET, LCURLY,
      RCURLY, COMPOSITE_OPERATOR, FLOATING_POINT_LITERAL, IDENTIFIER,
      INTEGER_LITERAL, OTHER_PUNCT, QUOTE, SIMPLE_OPERATOR,
      VERSION_LITERAL)) return false;
    boolean r;
    Marker m = enter_section_(b, l, _NONE_, REGULAR_VALUE, "<regular value>");
    // The first piece may be any non-'=' token; further pieces follow only after a successful
    // notSkippedSpace check, and an '=' or a failed check ends the value.
    r = anyButAssign(b, l + 1);
    r = r && regularValue_1(b, l + 1);
    // Not pinned, so a value whose first token fails rolls back completely.
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  // (<<notSkippedSpace>> anyButAssign)*
  private static boolean regularValue_1(PsiBuilder b, int l) {
    // Zero or more further pieces; a failed group rolls back and ends the value.
    if (!recursion_guard_(b, l, "regularValue_1")) return false;
    int c = current_position_(b);
    while (true) {
      if (!regularValue_1_0(b, l + 1)) break;
      if (!empty_element_parsed_guard_(b, "regularValue_1", c)) break;
      c = current_position_(b);
    }
    return true;
  }

  // <<notSkippedSpace>> anyButAssign
  private static boolean regularValue_1_0(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "regularValue_1_0")) return false;
    boolean r;
    Marker m = enter_section_(b);
    // The check comes first, so a piece is only taken when notSkippedSpace succeeds before it.
    r = notSkippedSpace(b, l + 1);
    r = r && anyButAssign(b, l + 1);
    exit_section_(b, m, null, r);
    return r;
  }

  /* ********************************************************** */
  // command*
  static boolean root(PsiBuilder b, int l) {
    // command* over the whole input; the loop ends on the first command that returns false or that
    // advances nothing, and parseLight's TRUE_CONDITION section then consumes whatever remains.
    if (!recursion_guard_(b, l, "root")) return false;
    int c = current_position_(b);
    while (true) {
      if (!command(b, l + 1)) break;
      if (!empty_element_parsed_guard_(b, "root", c)) break;
      // Moving c forward after each command keeps the empty-match guard relative to the latest
      // position.
      c = current_position_(b);
    }
    return true;
  }

  /* ********************************************************** */
  // RUN runCommand_1
  public static boolean runCommand(PsiBuilder b, int l) {
    // RUN followed by one argument form.
    if (!recursion_guard_(b, l, "runCommand")) return false;
    if (!nextTokenIs(b, RUN)) return false;
    boolean r, p;
    Marker m = enter_section_(b, l, _NONE_, RUN_COMMAND, null);
    r = consumeToken(b, RUN);
    p = r; // pin = 1
    // Pinned on RUN, so a missing argument is reported inside the RUN_COMMAND node.
    r = r && runCommand_1(b, l + 1);
    exit_section_(b, l, m, r, p, null);
    return r || p;
  }

  // parametersInJsonForm | something
  private static boolean runCommand_1(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "runCommand_1")) return false;
    boolean r;
    Marker m = enter_section_(b);
    // As for CMD, the JSON array pins on '[', so free-form arguments are only parsed when no
    // bracket starts them.
    r = parametersInJsonForm(b, l + 1);
    if (!r) r = something(b, l + 1);
    exit_section_(b, m, null, r);
    return r;
  }

  /* ********************************************************** */
  // SHELL parametersInJsonForm
  public static boolean shellCommand(PsiBuilder b, int l) {
    // SHELL accepts only the JSON array, unlike CMD, RUN and ENTRYPOINT.
    if (!recursion_guard_(b, l, "shellCommand")) return false;
    if (!nextTokenIs(b, SHELL)) return false;
    boolean r, p;
    Marker m = enter_section_(b, l, _NONE_, SHELL_COMMAND, null);
    r = consumeToken(b, SHELL);
    p = r; // pin = 1
    // Pinned on SHELL, so free text after it yields a SHELL_COMMAND node with a reported missing
    // '['.
    r = r && parametersInJsonForm(b, l + 1);
    exit_section_(b, l, m, r, p, null);
    return r || p;
  }

  /* ********************************************************** */
  // IDENTIFIER
  static boolean simpleName(PsiBuilder b, int l) {
    // Consumes one IDENTIFIER with no marker and no guard; on failure nothing is consumed.
    return consumeToken(b, IDENTIFIER);
  }

  /* ********************************************************** */
  // (ASSIGN | anyButAssign)+
  static boolean something(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "something")) return false;
    // The lookahead adds ASSIGN to anyButAssign's set because here an argument may begin with '='.
    if (!nextTokenIs(b, "", DOLLAR, LPAREN, RPAREN, COMMA,
      DOT, ASSIGN, LBRACKET, RBRACKET, LCURLY,
      RCURLY, COMPOSITE_OPERATOR, FLOATING_POINT_LITERAL, IDENTIFIER,
      INTEGER_LITERAL, OTHER_PUNCT, QUOTE, SIMPLE_OPERATOR,
      VERSION_LITERAL)) return false;
    boolean r;
    Marker m = enter_section_(b);
    // One token is required, unlike everything, which accepts none; further tokens are taken up to
    // the next instruction keyword.
    r = something_0(b, l + 1);
    int c = current_position_(b);
    while (r) {
      if (!something_0(b, l + 1)) break;
      if (!empty_element_parsed_guard_(b, "something", c)) break;
      c = current_position_(b);
    }
    exit_section_(b, m, null, r);
    return r;
  }

  // ASSIGN | anyButAssign
  private static boolean something_0(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "something_0")) return false;
    boolean r;
    Marker m = enter_section_(b);
    // ASSIGN is tried as a plain token before anyButAssign, which never accepts it.
    r = consumeToken(b, ASSIGN);
    if (!r) r = anyButAssign(b, l + 1);
    exit_section_(b, m, null, r);
    return r;
  }

  /* ********************************************************** */
  // STOPSIGNAL something
  public static boolean stopSignalCommand(PsiBuilder b, int l) {
    // STOPSIGNAL followed by at least one value token, '=' included.
    if (!recursion_guard_(b, l, "stopSignalCommand")) return false;
    if (!nextTokenIs(b, STOPSIGNAL)) return false;
    boolean r, p;
    Marker m = enter_section_(b, l, _NONE_, STOP_SIGNAL_COMMAND, null);
    r = consumeToken(b, STOPSIGNAL);
    p = r; // pin = 1
    // Pinned on STOPSIGNAL, so a missing value is reported inside the STOP_SIGNAL_COMMAND node.
    r = r && something(b, l + 1);
    exit_section_(b, l, m, r, p, null);
    return r || p;
  }

  /* ********************************************************** */
  // QUOTE (STRING_PART | variableRef)* QUOTE?
  public static boolean stringLiteral(PsiBuilder b, int l) {
    // Lookahead on QUOTE so non-string tokens fail before any marker is opened.
    if (!recursion_guard_(b, l, "stringLiteral")) return false;
    if (!nextTokenIs(b, QUOTE)) return false;
    boolean r;
    Marker m = enter_section_(b);
    // Opening quote, then string parts and $-references, then an optional closing quote, so an
    // unterminated string still forms a STRING_LITERAL.
    r = consumeToken(b, QUOTE);
    r = r && stringLiteral_1(b, l + 1);
    r = r && stringLiteral_2(b, l + 1);
    // The node type is given at exit, so it is assigned only when the opening quote was found.
    exit_section_(b, m, STRING_LITERAL, r);
    return r;
  }

  // (STRING_PART | variableRef)*
  private static boolean stringLiteral_1(PsiBuilder b, int l) {
    // Zero or more parts; the loop ends at the closing quote or at any token that is neither
    // STRING_PART nor DOLLAR.
    if (!recursion_guard_(b, l, "stringLiteral_1")) return false;
    int c = current_position_(b);
    while (true) {
      if (!stringLiteral_1_0(b, l + 1)) break;
      if (!empty_element_parsed_guard_(b, "stringLiteral_1", c)) break;
      c = current_position_(b);
    }
    return true;
  }

  // STRING_PART | variableRef
  private static boolean stringLiteral_1_0(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "stringLiteral_1_0")) return false;
    boolean r;
    Marker m = enter_section_(b);
    // Literal text is tried before a reference, so each DOLLAR inside the quotes starts a variable
    // reference child.
    r = consumeToken(b, STRING_PART);
    if (!r) r = variableRef(b, l + 1);
    exit_section_(b, m, null, r);
    return r;
  }

  // QUOTE?
  private static boolean stringLiteral_2(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "stringLiteral_2")) return false;
    // The result is ignored, so a missing closing quote is accepted without an error from this
    // rule.
    consumeToken(b, QUOTE);
    return true;
  }

  /* ********************************************************** */
  // USER something
  public static boolean userCommand(PsiBuilder b, int l) {
    // USER followed by at least one value token, '=' included.
    if (!recursion_guard_(b, l, "userCommand")) return false;
    if (!nextTokenIs(b, USER)) return false;
    boolean r, p;
    Marker m = enter_section_(b, l, _NONE_, USER_COMMAND, null);
    r = consumeToken(b, USER);
    p = r; // pin = 1
    // Pinned on USER, so a missing value is reported inside the USER_COMMAND node.
    r = r && something(b, l + 1);
    exit_section_(b, l, m, r, p, null);
    return r || p;
  }

  /* ********************************************************** */
  // variableRefFull | variableRefSimple
  static boolean variableRef(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "variableRef")) return false;
    // Lookahead on DOLLAR, the first token of both forms.
    if (!nextTokenIs(b, DOLLAR)) return false;
    boolean r;
    Marker m = enter_section_(b);
    // The full form needs '${'; for $NAME it rolls back and the simple form reparses from the same
    // DOLLAR.
    r = variableRefFull(b, l + 1);
    if (!r) r = variableRefSimple(b, l + 1);
    exit_section_(b, m, null, r);
    return r;
  }

  /* ********************************************************** */
  // DOLLAR LCURLY IDENTIFIER? variableRefFull_3 RCURLY
  public static boolean variableRefFull(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "variableRefFull")) return false;
    if (!nextTokenIs(b, DOLLAR)) return false;
    boolean r;
    Marker m = enter_section_(b);
    // consumeTokens with pin 0 requires both DOLLAR and LCURLY; the name and the post-processing
    // are optional, so ${} is a valid VARIABLE_REF_FULL.
    r = consumeTokens(b, 0, DOLLAR, LCURLY);
    r = r && variableRefFull_2(b, l + 1);
    r = r && variableRefFull_3(b, l + 1);
    // Without RCURLY the whole reference rolls back; example: '${A' then becomes a
    // VARIABLE_REF_SIMPLE holding only '$', leaving '{' and A to the caller.
    r = r && consumeToken(b, RCURLY);
    exit_section_(b, m, VARIABLE_REF_FULL, r);
    return r;
  }

  // IDENTIFIER?
  private static boolean variableRefFull_2(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "variableRefFull_2")) return false;
    // The result is ignored, so a reference with no name between the braces is accepted.
    consumeToken(b, IDENTIFIER);
    return true;
  }

  // variableRefPostProcessing?
  private static boolean variableRefFull_3(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "variableRefFull_3")) return false;
    // The result is ignored; post-processing is attempted only when an operator or punctuation
    // token follows the name.
    variableRefPostProcessing(b, l + 1);
    return true;
  }

  /* ********************************************************** */
  // (operator | punctuation) postProcessingArg
  public static boolean variableRefPostProcessing(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "variableRefPostProcessing")) return false;
    // Lookahead on the first tokens of operator and punctuation; any other token makes this
    // optional part fail at once.
    if (!nextTokenIs(b, "<variable ref post processing>", COMMA, DOT, COMPOSITE_OPERATOR,
      OTHER_PUNCT, SIMPLE_OPERATOR)) return false;
    boolean r;
    Marker m = enter_section_(b, l, _NONE_, VARIABLE_REF_POST_PROCESSING, "<variable ref post processing>");
    // The leading operator or punctuation token is required; the argument after it may be empty,
    // so ${A-} still forms a VARIABLE_REF_POST_PROCESSING node.
    r = variableRefPostProcessing_0(b, l + 1);
    r = r && postProcessingArg(b, l + 1);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  // operator | punctuation
  private static boolean variableRefPostProcessing_0(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "variableRefPostProcessing_0")) return false;
    boolean r;
    Marker m = enter_section_(b);
    // operator is tried before punctuation; their token sets are disjoint, so at most one matches.
    r = operator(b, l + 1);
    if (!r) r = punctuation(b, l + 1);
    exit_section_(b, m, null, r);
    return r;
  }

  /* ********************************************************** */
  // DOLLAR variableRefSimple_1
  public static boolean variableRefSimple(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "variableRefSimple")) return false;
    if (!nextTokenIs(b, DOLLAR)) return false;
    boolean r;
    Marker m = enter_section_(b);
    // The name after '$' is optional, so a lone '$' still forms a VARIABLE_REF_SIMPLE node.
    r = consumeToken(b, DOLLAR);
    r = r && variableRefSimple_1(b, l + 1);
    exit_section_(b, m, VARIABLE_REF_SIMPLE, r);
    return r;
  }

  // IDENTIFIER?
  private static boolean variableRefSimple_1(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "variableRefSimple_1")) return false;
    // The result is ignored, so a '$' followed by a non-identifier still succeeds without
    // consuming that token.
    consumeToken(b, IDENTIFIER);
    return true;
  }

  /* ********************************************************** */
  // VOLUME volumeCommand_1
  public static boolean volumeCommand(PsiBuilder b, int l) {
    // VOLUME followed by a JSON array or one or more paths.
    if (!recursion_guard_(b, l, "volumeCommand")) return false;
    if (!nextTokenIs(b, VOLUME)) return false;
    boolean r, p;
    Marker m = enter_section_(b, l, _NONE_, VOLUME_COMMAND, null);
    r = consumeToken(b, VOLUME);
    p = r; // pin = 1
    // Pinned on VOLUME, so a missing argument is reported inside the VOLUME_COMMAND node.
    r = r && volumeCommand_1(b, l + 1);
    exit_section_(b, l, m, r, p, null);
    return r || p;
  }

  // parametersInJsonForm | fileOrUrl+
  private static boolean volumeCommand_1(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "volumeCommand_1")) return false;
    boolean r;
    Marker m = enter_section_(b);
    // The JSON array is tried before paths, the reverse of ADD and COPY; a '[' cannot start a
    // path, so the outcome is the same either way.
    r = parametersInJsonForm(b, l + 1);
    if (!r) r = volumeCommand_1_1(b, l + 1);
    exit_section_(b, m, null, r);
    return r;
  }

  // fileOrUrl+
  private static boolean volumeCommand_1_1(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "volumeCommand_1_1")) return false;
    boolean r;
    Marker m = enter_section_(b);
    // One path is required; while (r) skips the loop when it failed, and further paths are
    // collected until one fails to start or advance.
    r = fileOrUrl(b, l + 1);
    int c = current_position_(b);
    while (r) {
      if (!fileOrUrl(b, l + 1)) break;
      if (!empty_element_parsed_guard_(b, "volumeCommand_1_1", c)) break;
      c = current_position_(b);
    }
    exit_section_(b, m, null, r);
    return r;
  }

  /* ********************************************************** */
  // WORKDIR workdirCommand_1
  public static boolean workdirCommand(PsiBuilder b, int l) {
    // WORKDIR followed by one or more paths.
    if (!recursion_guard_(b, l, "workdirCommand")) return false;
    if (!nextTokenIs(b, WORKDIR)) return false;
    boolean r, p;
    Marker m = enter_section_(b, l, _NONE_, WORKDIR_COMMAND, null);
    r = consumeToken(b, WORKDIR);
    p = r; // pin = 1
    // Pinned on WORKDIR, so a missing path is reported inside the WORKDIR_COMMAND node.
    r = r && workdirCommand_1(b, l + 1);
    exit_section_(b, l, m, r, p, null);
    return r || p;
  }

  // fileOrUrl+
  private static boolean workdirCommand_1(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "workdirCommand_1")) return false;
    boolean r;
    Marker m = enter_section_(b);
    // One path is required; further FILE_OR_URL nodes follow where the previous path's
    // notSkippedSpace check ended it.
    r = fileOrUrl(b, l + 1);
    int c = current_position_(b);
    while (r) {
      if (!fileOrUrl(b, l + 1)) break;
      if (!empty_element_parsed_guard_(b, "workdirCommand_1", c)) break;
      c = current_position_(b);
    }
    exit_section_(b, m, null, r);
    return r;
  }

  /**
   * Recovery predicate object passed to exit_section_ by command and healthCheckCommand; it
   * delegates to commandRecover one level deeper and holds no state of its own.
   */
  static final Parser commandRecover_parser_ = new Parser() {
    public boolean parse(PsiBuilder b, int l) {
      return commandRecover(b, l + 1);
    }
  };
}
