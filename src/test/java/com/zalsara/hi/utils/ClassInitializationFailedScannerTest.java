/*
 * Builds a small web application in a temporary folder, with classes Good and Bad under
 * WEB-INF/classes, a jarred class in WEB-INF/lib and another jar in a separate lib folder. Bad's
 * static initializer throws. The tests check that ClassInitializationFailedScanner sorts these
 * into initialized and errored classes, once as a program in a child JVM whose output is searched,
 * and once by calling loadAllClasses directly with lists it fills.
 */
package com.zalsara.hi.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClassInitializationFailedScannerTest {

  @TempDir
  Path dir;

  /** Compiles a class of package fixture into the folder out, and returns its class file. */
  private Path compile(String name, String body, Path out) throws IOException {
    // Each source sits in src/<name>.java, and because it declares package fixture, javac with -d
    // puts the class at out/fixture/<name>.class.
    Path source = dir.resolve("src").resolve(name + ".java");
    Files.createDirectories(source.getParent());
    Files.writeString(source, "package fixture; public class " + name + " { " + body + " }");
    // The compiler returns 0 on success, so a fixture that fails to compile fails the test here.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", out.toString(), source.toString()));
    return out.resolve("fixture").resolve(name + ".class");
  }

  private void jar(String name, Path jarFile) throws IOException {
    // Classes for jars are compiled into a shared jarclasses folder, and only this one class file
    // is copied into the jar, under the package path fixture/<name>.class.
    Path classFile = compile(name, "", dir.resolve("jarclasses"));
    Files.createDirectories(jarFile.getParent());
    try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jarFile))) {
      out.putNextEntry(new JarEntry("fixture/" + name + ".class"));
      out.write(Files.readAllBytes(classFile));
    }
  }

  private Path webapp() throws IOException {
    Path webapp = dir.resolve("webapp");
    compile("Good", "", webapp.resolve("WEB-INF/classes"));
    // A static block that always throws would not compile, because an initializer must be able to
    // complete normally; wrapping the throw in if (true) passes javac yet still throws on
    // initialization.
    compile("Bad", "static { if (true) { throw new IllegalStateException(\"boom\"); } }", webapp.resolve("WEB-INF/classes"));
    jar("InWebInfLib", webapp.resolve("WEB-INF/lib/app.jar"));
    // This jar lies outside the web application, in dir/lib. The first test passes that folder as
    // the program's second argument, and the second test passes it through
    // JETTY_LIB_LOCATION_ON_ARRAY.
    jar("InLibDir", dir.resolve("lib/shared.jar"));
    return webapp;
  }

  @Test
  void programPrintsInitializedAndErroredClasses() throws Exception {
    Path webapp = webapp();
    // Uses the java launcher and class path of the running JVM, so the child process finds the
    // scanner and its libraries.
    String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
        ClassInitializationFailedScanner.class.getName(), webapp.toString(), dir.resolve("lib").toString())
        .redirectErrorStream(true).start();
    // Standard error is merged into standard output, and all of it is read before waitFor, so a
    // child that fills the pipe cannot stall.
    String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertEquals(0, process.waitFor());
    assertTrue(output.contains("Initialized fixture.Good"), output);
    assertTrue(output.contains("Initialized fixture.InWebInfLib"), output);
    assertTrue(output.contains("Initialized fixture.InLibDir"), output);
    assertTrue(output.contains("Errored fixture.Bad"), output);
    // One errored class (Bad) and three initialized ones (Good, InWebInfLib, InLibDir) are
    // expected.
    assertTrue(output.contains("# errored classes 1"), output);
    assertTrue(output.contains("# initialized classes 3"), output);
  }

  @Test
  void loadAllClassesSortsClassesAndPrintsBadArguments() throws Exception {
    Path webapp = webapp();
    ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
    String libLocation = ClassInitializationFailedScanner.JETTY_LIB_LOCATION_ON_ARRAY;
    try {
      // The static lib location is swapped in and restored in finally. The context class loader is
      // also restored there, in case the scan replaced it, so later tests see neither change.
      ClassInitializationFailedScanner.JETTY_LIB_LOCATION_ON_ARRAY = dir.resolve("lib").toString();
      List<String> errored = new ArrayList<String>();
      List<String> initialized = new ArrayList<String>();
      new ClassInitializationFailedScanner().loadAllClasses(webapp.toString(), errored, initialized);
      assertEquals(List.of("fixture.Bad"), errored);
      assertEquals(3, initialized.size());
      assertTrue(initialized.containsAll(List.of("fixture.Good", "fixture.InWebInfLib", "fixture.InLibDir")));

      // When the errored list is not empty on entry, the test expects the call to add nothing to
      // it.
      List<String> notEmpty = new ArrayList<String>(List.of("x"));
      new ClassInitializationFailedScanner().loadAllClasses(webapp.toString(), notEmpty, new ArrayList<String>());
      assertEquals(List.of("x"), notEmpty);
    }
    finally {
      ClassInitializationFailedScanner.JETTY_LIB_LOCATION_ON_ARRAY = libLocation;
      Thread.currentThread().setContextClassLoader(contextLoader);
    }
  }
}
