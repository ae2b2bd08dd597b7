/*
 * Translates a stack trace by mapping class names, method names, source files and line numbers
 * through a changelog, and uses bytecode to choose among several candidate methods. The text is
 * split into lines. Each exception header line has its class name mapped in place, and each frame
 * line that parses becomes a LineData holding either a plain method name or a set of candidate
 * signatures. The narrow pass then cuts down candidate sets by checking the calls recorded in
 * bytecode between adjacent frames. format writes the translated frames back at their original
 * positions and copies every other line unchanged.
 */
package com.intellij.zkm.bytecode;

import gnu.trove.TIntHashSet;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.jetbrains.annotations.NotNull;

class TranslatorImpl implements Translator {

  private static final String AT_PREFIX = "\tat ";
  private static final String CAUSED_BY_PREFIX = "Caused by: ";
  private static final String LAMBDA_NAME_PREFIX = "lambda$";
  private static final String METHOD_SEPARATOR = "|";
  /**
   * Accepts both "\n" and "\r\n" line endings.
   */
  private static final Pattern LINE_SEPARATOR_PATTERN = Pattern.compile("\r?\n");

  private final Changelog myChangelog;
  private final Bytecode myBytecode;
  /**
   * When true, overloaded candidates that share a name are printed once in toLine. The
   * two-argument constructor sets it to true.
   */
  private final boolean myCombineNames;

  TranslatorImpl(@NotNull final Changelog changelog, @NotNull final Bytecode bytecode) {
    this(changelog, bytecode, true);
  }

  TranslatorImpl(@NotNull final Changelog changelog, @NotNull final Bytecode bytecode, final boolean combineNames) {
    this.myChangelog = changelog;
    this.myBytecode = bytecode;
    this.myCombineNames = combineNames;
  }

  @Override
  @NotNull
  public String translate(@NotNull final String stacktrace) throws TranslationException {
    // Pattern.split drops trailing empty strings, so blank lines at the end of the trace are lost.
    // The result always ends with one '\n' per remaining line.
    final String[] input = Utilities.split(stacktrace, LINE_SEPARATOR_PATTERN);
    // Indexed in step with input. A null entry means the line did not parse and is copied verbatim
    // by format.
    final LineData[] output = new LineData[input.length];

    // Rewrites header lines inside input itself. Frame lines starting with the "at" prefix are
    // never changed here.
    translateExceptionClassNames(input);

    try {
      for (int i = 0; i < input.length; i++) {
        final Line line = Line.parse(input[i]);
        if (line != null) {
          output[i] = translate(line);
        }
      }

      // Runs only after every frame has been translated, because narrowing reads both neighbours
      // of each frame.
      narrow(output);
    }
    catch (final IOException | FormatException e) {
      throw new TranslationException(e);
    }

    return format(input, output);
  }

  private void translateExceptionClassNames(final String[] lines) {
    boolean atLine = false;

    // Scans bottom-up so that the first non-frame line above each run of frame lines is taken as
    // that block's exception header. For example, with lines [X: m, at a, at b, Caused by: Y, at
    // c], only indexes 3 and 0 are rewritten.
    for (int i = lines.length - 1; i >= 0; i--) {
      final String line = lines[i];
      if (line.startsWith(AT_PREFIX)) {
        atLine = true;
      }
      else if (atLine) {
        final String translation = translateExceptionClassName(line);
        if (translation != null) {
          lines[i] = translation;
        }
        atLine = false;
      }
    }
  }

  private String translateExceptionClassName(final String line) {
    // For "Caused by: a.B: boom" the prefix is "Caused by: " and the colon search starts just past
    // it. That gives the class name "a.B" and the suffix ": boom". A header without a message has
    // no colon, so the rest of the line is the class name.
    final String prefix = line.startsWith(CAUSED_BY_PREFIX) ? line.substring(0, CAUSED_BY_PREFIX.length()) : "";
    final int colonIndex = line.indexOf(':', prefix.length() + 1);
    final String className = colonIndex == -1 ? line.substring(prefix.length()) : line.substring(prefix.length(), colonIndex);
    // Text containing a space is not treated as a bare class name and is left as it is.
    if (className.contains(" ")) {
      return null;
    }

    final ClassData data = myChangelog.getClassData(className);
    if (data == null || data.getClassName() == null) {
      return null;
    }

    final String suffix = colonIndex == -1 ? "" : line.substring(colonIndex);
    return prefix + data.getClassName() + suffix;
  }

  private LineData translate(final Line line) throws IOException {
    final ClassData data = myChangelog.getClassData(line.getClassName());

    if (data != null) {
      final int dataLineNumber = data.getLineNumber(line.getLineNumber());
      final String className = data.getClassName() == null ? line.getClassName() : data.getClassName();
      Set<Signature> signatures = data.getSignatures(line.getMethodName());
      final String sourceFile = data.getSourceFile() == null ? line.getSourceFile() : data.getSourceFile();
      final int lineNumber = dataLineNumber == -1 ? line.getLineNumber() : dataLineNumber;

      // Bytecode is consulted only when there are several candidates and the frame has a line
      // number. The intersection replaces them only if it is non-empty, so candidates are never lost.
      if (signatures.size() > 1 && lineNumber >= 0 && myBytecode.contains(className)) {
        final Set<Signature> bytecodeSignatures = myBytecode.getSignaturesAt(className, lineNumber);
        if (bytecodeSignatures.size() > 0) {
          final Set<Signature> intersection = Utilities.intersection(signatures, bytecodeSignatures);
          if (intersection.size() > 0) {
            signatures = intersection;
          }
        }
      }

      // Even a single candidate yields a scrambled LineData, and its name then comes from the
      // signature rather than from the frame.
      return signatures.size() == 0 ?
             new LineData(className, line.getMethodName(), sourceFile, lineNumber) :
             new LineData(className, signatures, sourceFile, lineNumber);
    }
    else {
      // A class unknown to the changelog is passed through exactly as parsed.
      return new LineData(line.getClassName(), line.getMethodName(), line.getSourceFile(), line.getLineNumber());
    }
  }

  // Repeatedly narrows ambiguous lines using their caller (below) and callee (above) until nothing changes.
  private void narrow(final LineData[] lines) throws IOException {
    final TIntHashSet indices = new TIntHashSet(lines.length);
    // Seeds the work set with every line index. Indexes are taken out in whatever order the hash
    // set yields them.
    IntStream.range(0, lines.length).forEach(indices::add);

    while (!indices.isEmpty()) {
      final int i = indices.iterator().next();
      indices.remove(i);

      final LineData line = i >= 0 && i < lines.length ?
                            lines[i] :
                            null;
      if (line == null || !line.isAmbiguous()) {
        continue;
      }

      boolean neighborsAdded = false;

      // lines[i + 1] is the frame printed below this one, which is its caller.
      final LineData previousLine = i < lines.length - 1 ?
                                    lines[i + 1] :
                                    null;

      // Every successful narrowing strictly shrinks a set, so the loop ends. Both neighbours are
      // re-queued because their own narrowing reads this frame's set.
      if (previousLine != null && line.narrowByPreviousLine(previousLine)) {
        indices.add(i - 1);
        indices.add(i + 1);
        neighborsAdded = true;
      }

      // Tries the callee only if the caller alone left more than one candidate.
      if (line.isAmbiguous()) {
        final LineData nextLine = i > 0 ?
                                  lines[i - 1] :
                                  null;

        // Skips re-queueing when the caller step has already added both neighbours.
        if (nextLine != null && line.narrowByNextLine(nextLine) && !neighborsAdded) {
          indices.add(i - 1);
          indices.add(i + 1);
        }
      }
    }
  }

  @NotNull
  private static String format(final String[] input, final LineData[] output) {
    final StringBuilder result = new StringBuilder();

    for (int i = 0; i < input.length; i++) {
      if (output[i] != null) {
        result.append(output[i].toLine().format());
      }
      else {
        result.append(input[i]);
      }
      result.append('\n');
    }

    return result.toString();
  }

  /**
   * One translated frame. A scrambled frame has a null method name and a candidate set that narrow
   * shrinks in place; an unscrambled frame has a name and an empty set.
   */
  private class LineData {
    private final boolean myScrambled;
    private final String myClassName;
    private final String myMethodName;
    private final Set<Signature> mySignatures;
    private final String mySourceFile;
    private final int myLineNumber;

    LineData(final String className, final String methodName, final String sourceFile, final int lineNumber) {
      this.myScrambled = false;
      this.myClassName = className;
      this.myMethodName = methodName;
      this.mySignatures = new HashSet<>();
      this.mySourceFile = sourceFile;
      this.myLineNumber = lineNumber;
    }

    LineData(final String className, final Set<Signature> signature, final String sourceFile, final int lineNumber) {
      this.myScrambled = true;
      this.myClassName = className;
      this.myMethodName = null;
      // Copies the set, so retainAll in narrow changes only this frame's copy.
      this.mySignatures = new HashSet<>(signature);
      this.mySourceFile = sourceFile;
      this.myLineNumber = lineNumber;
    }

    boolean isAmbiguous() {
      // Unscrambled frames and frames with one candidate are never narrowed.
      return myScrambled && mySignatures.size() > 1;
    }

    /**
     * A frame without a line number has no bytecode to narrow by.
     */
    boolean hasBytecode() {
      return myLineNumber >= 0 && myBytecode.contains(myClassName);
    }

    private Set<Signature> getSignatures() throws IOException {
      // An unscrambled frame has no candidates of its own, so the methods bytecode reports at its
      // line stand in for them.
      return myScrambled ?
             mySignatures :
             myBytecode.getSignaturesAt(myClassName, myLineNumber);
    }

    Map<Signature, Set<Invocation>> getInvocations() throws IOException {
      final Map<Signature, Set<Invocation>> invocations = myBytecode.getInvocationsAt(myClassName, myLineNumber);
      if (myScrambled) {
        return invocations.entrySet().stream()
                          .filter(entry -> mySignatures.contains(entry.getKey()))
                          .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
      }
      else {
        return invocations.entrySet().stream()
                          .filter(entry -> myMethodName.equals(entry.getKey().getName()))
                          .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
      }
    }

    boolean narrowByPreviousLine(final LineData previousLine) throws IOException {
      // The caller frame decides which of this frame's candidates it could have called from its
      // own line.
      return narrow(previousLine.narrowNextSignatures(mySignatures));
    }

    boolean narrowByNextLine(final LineData nextLine) throws IOException {
      if (!hasBytecode()) {
        return false;
      }

      final Map<Signature, Set<Invocation>> invocations = getInvocations();
      final Set<Signature> signatures = new HashSet<>();

      // A candidate survives if the callee frame accepts at least one of the calls that candidate
      // makes at this line.
      for (final Map.Entry<Signature, Set<Invocation>> entry : invocations.entrySet()) {
        if (!nextLine.narrowPreviousInvocations(entry.getValue()).isEmpty()) {
          signatures.add(entry.getKey());
        }
      }

      return narrow(signatures);
    }

    private boolean narrow(final Set<Signature> signatures) {
      // Never empties the set and reports a change only when the result is smaller. For candidates
      // {a,b,c}: {b} leaves {b} and returns true, while {} or {a,b,c} leaves the set alone and
      // returns false.
      if (signatures.size() > 0 && signatures.size() < mySignatures.size()) {
        mySignatures.retainAll(signatures);
        return true;
      }

      return false;
    }

    private Set<Signature> narrowNextSignatures(final Set<Signature> signatures) throws IOException {
      if (!hasBytecode()) {
        // Returning the input unchanged makes the callee's narrow see an equal size, so nothing is
        // dropped.
        return signatures;
      }

      // Collects every call made at this line, across all of this frame's methods.
      final Set<Invocation> invocations = Utilities.flatten(getInvocations().values());
      final Set<Signature> matchedSignatures = signatures.stream()
                                                         .filter(signature -> invocations.stream()
                                                                                         .anyMatch(invocation -> invocation.conforms(signature)))
                                                         .collect(Collectors.toSet());

      final Set<Signature> lambdaSignatures = filterLambdaSignatures(signatures);
      // A lambda body is not called directly from the caller's line. So lambda candidates are kept
      // whenever some call here matches none of the candidates.
      if (!lambdaSignatures.isEmpty()) {
        final Set<Invocation> unmatchedInvocations = invocations.stream()
                                                                .filter(invocation -> !signatures.stream().anyMatch(invocation::conforms))
                                                                .collect(Collectors.toSet());
        if (!unmatchedInvocations.isEmpty()) {
          matchedSignatures.addAll(lambdaSignatures);
        }
      }

      return matchedSignatures;
    }

    private Set<Invocation> narrowPreviousInvocations(final Set<Invocation> invocations) throws IOException {
      // Matches against the frame's candidates when it is scrambled, otherwise against the methods
      // bytecode finds at its line.
      if (myScrambled || hasBytecode()) {
        final Set<Signature> signatures = getSignatures();
        final Set<Invocation> matchedInvocations = invocations.stream()
                                                              .filter(invocation -> signatures.stream().anyMatch(invocation::conforms))
                                                              .collect(Collectors.toSet());

        // When any of this frame's signatures is a lambda, every invocation is kept, so the caller
        // gains nothing from this frame.
        if (!filterLambdaSignatures(signatures).isEmpty()) {
          final Set<Invocation> unmatchedInvocations = invocations.stream()
                                                                  .filter(invocation -> !signatures.stream().anyMatch(invocation::conforms))
                                                                  .collect(Collectors.toSet());
          matchedInvocations.addAll(unmatchedInvocations);
        }

        return matchedInvocations;
      }
      else {
        // Without bytecode, an unscrambled frame can only be matched by its method name.
        final Set<Invocation> matchedInvocations = invocations.stream()
                                                              .filter(invocation -> invocation.conforms(myMethodName))
                                                              .collect(Collectors.toSet());

        if (isLambdaName(myMethodName)) {
          final Set<Invocation> unmatchedInvocations = invocations.stream()
                                                                  .filter(invocation -> !invocation.conforms(myMethodName))
                                                                  .collect(Collectors.toSet());
          matchedInvocations.addAll(unmatchedInvocations);
        }

        return matchedInvocations;
      }
    }

    private Set<Signature> filterLambdaSignatures(final Set<Signature> signatures) {
      return signatures.stream()
                       .filter(signature -> isLambdaName(signature.getName()))
                       .collect(Collectors.toSet());
    }

    private boolean isLambdaName(final String methodName) {
      return methodName.startsWith(LAMBDA_NAME_PREFIX);
    }

    Line toLine() {
      if (myScrambled) {
        // Candidates foo(int), foo(String) and bar() print as "bar|foo" when names are combined,
        // and as "bar|foo|foo" otherwise.
        final String names = (myCombineNames ? new HashSet<>(Named.namesOf(mySignatures)) : Named.namesOf(mySignatures)).stream()
                                                                                                                       .sorted()
                                                                                                                       .collect(Collectors.joining(METHOD_SEPARATOR));
        return new Line(myClassName, mySourceFile, names, myLineNumber);
      }
      else {
        return new Line(myClassName, mySourceFile, myMethodName, myLineNumber);
      }
    }
  }
}
