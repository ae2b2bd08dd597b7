/*
 * Compiles a small Service class with javac into a temp directory. It then maps renamed class and
 * method names back to their source names through a log and bytecode read from the compiled
 * classes. Setup runs once: it builds the map-based log, a ClassProvider over the out folder, and
 * a TranslatorImpl combining ChangelogImpl with BytecodeImpl. The tests cover full traces, methods
 * that share one renamed name, frames without line numbers, lines left alone, and malformed
 * frames. One test goes through the registered unscramble support with a text log and a project
 * whose output folder is out.
 */
package com.intellij.zkm.bytecode;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.unscramble.UnscrambleSupport;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class ZkmTranslatorImplTest {
  private static final String[] SOURCE = {
    "package com.x;",
    "public class Service {",
    "  public void process(int value) {",
    "    check(value);",
    "  }",
    "  void check(int value) {",
    "    if (value < 0) throw new ServiceException(\"negative\");",
    "  }",
    "  String describe() { return \"service\"; }",
    "  void first() { check(1); } void second() { describe(); }",
    "}",
  };
  private static final int PROCESS_LINE = 4;
  private static final int CHECK_LINE = 7;
  private static final int SHARED_LINE = 10;

  private static final Type VOID = new Type("void", false);
  private static final Type INT = new Type("int", false);
  private static final Type STRING = new Type("java.lang.String", false);

  @TempDir
  static Path classes;

  private static Translator translator;

  @BeforeAll
  static void compileAndLog() throws IOException {
    Path sources = Files.createDirectories(classes.resolve("src/com/x"));
    Files.write(sources.resolve("Service.java"), Arrays.asList(SOURCE));
    Files.writeString(sources.resolve("ServiceException.java"),
                      "package com.x; public class ServiceException extends RuntimeException {"
                      + " public ServiceException(String m) { super(m); } }");
    JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
    // -g writes debug information, line number tables included, into the class files under out.
    // javac.run returns 0 on success.
    assertEquals(0, javac.run(null, null, null, "-g", "-d", classes.resolve("out").toString(),
                              sources.resolve("Service.java").toString(),
                              sources.resolve("ServiceException.java").toString()));

    // The obfuscator renamed com.x.Service to a.b and gave one name to several of its methods.
    Map<String, ClassDataImpl> log = new HashMap<>();
    // Two renamed names are shared: "a" by process and describe, and "c" by first and second. "b"
    // names check alone.
    ClassDataImpl service = new ClassDataImpl(log);
    service.setClassName("com.x.Service");
    service.setSourceFile("Service.java");
    service.add("a", new Signature(Modifier.PUBLIC, VOID, "process", List.of(INT)));
    service.add("a", new Signature(0, STRING, "describe", List.of()));
    service.add("b", new Signature(0, VOID, "check", List.of(INT)));
    service.add("c", new Signature(0, VOID, "first", List.of()));
    service.add("c", new Signature(0, VOID, "second", List.of()));
    // The log is keyed by the renamed class name: "a.b" for com.x.Service and "a.c" for
    // com.x.ServiceException.
    log.put("a.b", service);
    ClassDataImpl exception = new ClassDataImpl(log);
    exception.setClassName("com.x.ServiceException");
    log.put("a.c", exception);

    // Serves class files from out by turning a dotted name into a path, so "com.x.Service" becomes
    // out/com/x/Service.class.
    ClassProvider provider = new ClassProvider() {
      @Override
      public boolean contains(String className) {
        return Files.exists(file(className));
      }

      @Override
      public InputStream getInputStream(String className) throws IOException {
        return Files.newInputStream(file(className));
      }

      private Path file(String className) {
        return classes.resolve("out/" + className.replace('.', '/') + ".class");
      }
    };
    // One TypeFactory is shared by the signature reader and the invocation reader.
    TypeFactory types = new TypeFactory();
    translator = new TranslatorImpl(new ChangelogImpl(log),
                                    new BytecodeImpl(provider, new SignatureReaderImpl(types), new InvocationReaderImpl(types)));
  }

  @Test
  void translatesObfuscatedTraceToOriginalClassMethodAndLine() throws TranslationException {
    // The header names the renamed exception class. Main.main is not in the log and passes through
    // unchanged.
    String trace = "a.c: negative\n"
                   + "\tat a.b.b(SourceFile:" + CHECK_LINE + ")\n"
                   + "\tat a.b.a(SourceFile:" + PROCESS_LINE + ")\n"
                   + "\tat Main.main(Main.java:3)\n";

    assertEquals("com.x.ServiceException: negative\n"
                 + "\tat com.x.Service.check(Service.java:" + CHECK_LINE + ")\n"
                 + "\tat com.x.Service.process(Service.java:" + PROCESS_LINE + ")\n"
                 + "\tat Main.main(Main.java:3)\n",
                 translator.translate(trace));
  }

  @Test
  void methodsOnOneLineAreNarrowedByTheCalleeOrListedWhenNothingTells() throws TranslationException {
    // first() calls check(), second() does not: the frame above decides.
    assertEquals("\tat com.x.Service.check(Service.java:" + CHECK_LINE + ")\n"
                 + "\tat com.x.Service.first(Service.java:" + SHARED_LINE + ")\n",
                 translator.translate("\tat a.b.b(SourceFile:" + CHECK_LINE + ")\r\n"
                                      + "\tat a.b.c(SourceFile:" + SHARED_LINE + ")"));
    assertEquals("\tat com.x.Service.first|second(Service.java:" + SHARED_LINE + ")\n",
                 translator.translate("\tat a.b.c(SourceFile:" + SHARED_LINE + ")\n"));
  }

  @Test
  void theStackTraceAnalysisReadsTheChangeLogAgainstTheProjectsClasses() throws IOException {
    // Each class line reads "name => renamed name", followed by the source file. Indented lines
    // map a field or method signature to its renamed name.
    Path log = Files.writeString(classes.resolve("ChangeLog.txt"), String.join("\n",
      "com.x.Service => a.b Service.java",
      "    java.lang.String label => d",
      "    public void process(int) => a",
      "    java.lang.String describe() => a",
      "    void check(int) => b",
      "    void first() => c",
      "    void second() => c",
      "com.x.ServiceException => a.c ServiceException.java"));
    // The project's settings name the folder the classes were compiled into.
    Files.writeString(Files.createDirectories(classes.resolve(".idea")).resolve("misc.xml"),
                      "<project version=\"4\"><component name=\"ProjectRootManager\" version=\"2\">"
                      + "<output url=\"file://$PROJECT_DIR$/out\" /></component></project>");
    // The misc.xml written above sets the project output folder to out, where the classes were
    // compiled.
    Project project = ProjectManager.getInstance().openProject(classes);
    UnscrambleSupport support = UnscrambleSupport.EP_NAME.getExtensionList().stream()
      .filter(ZkmUnscrambleSupport.class::isInstance).findFirst().orElseThrow();

    // The compiled classes tell that the frame below check() is first(), not second().
    assertEquals("com.x.ServiceException: negative\n"
                 + "\tat com.x.Service.check(Service.java:" + CHECK_LINE + ")\n"
                 + "\tat com.x.Service.first(Service.java:" + SHARED_LINE + ")\n",
                 support.unscramble(project, "a.c: negative\n\tat a.b.b(SourceFile:" + CHECK_LINE + ")\n"
                                             + "\tat a.b.c(SourceFile:" + SHARED_LINE + ")\n", log.toString(), null));
    // A log path that does not exist makes unscramble return null.
    assertNull(support.unscramble(project, "\tat a.b.b(SourceFile:1)", classes.resolve("missing.txt").toString(), null));
  }

  @Test
  void framesWithoutALineNumberKeepEveryCandidate() throws TranslationException {
    // Both "Unknown Source" and "SourceFile" without a number become "Service.java" with no line.
    // Both methods named "a" stay listed.
    assertEquals("\tat com.x.Service.describe|process(Service.java)\n"
                 + "\tat com.x.Service.describe|process(Service.java)\n",
                 translator.translate("\tat a.b.a(Unknown Source)\n\tat a.b.a(SourceFile)\n"));
  }

  @Test
  void classesMissingFromTheLogAndOtherLinesStayAsTheyWere() throws TranslationException {
    // z.q is not in the log, so its frame is kept. The native frame and "... 3 more" are left as
    // they are, and "a.b" inside the message text is not rewritten.
    String trace = "java.lang.IllegalStateException: a.b failed\n"
                   + "\tat z.q.r(Unknown Source)\n"
                   + "\tat java.base/jdk.internal.reflect.NativeMethodAccessorImpl.invoke0(Native Method)\n"
                   + "\t... 3 more\n";
    assertEquals(trace, translator.translate(trace));
    // Empty input gives empty output.
    assertEquals("", translator.translate(""));
  }

  @Test
  void malformedFrameLineFailsTheTranslation() {
    // A frame with no parentheses, a non-numeric line, or empty parentheses makes translate throw
    // a TranslationException caused by a FormatException.
    for (String frame : List.of("\tat a.b.b", "\tat a.b.b(SourceFile:x)", "\tat a.b.b()")) {
      TranslationException e = assertThrows(TranslationException.class, () -> translator.translate("a.c\n" + frame + "\n"));
      assertInstanceOf(FormatException.class, e.getCause(), frame);
    }
  }
}
