/*
 * Loads and initializes every class found in a web application and in a fixed library directory,
 * recording which classes initialized and which threw. loadAllClasses checks its arguments and
 * collects file URLs for the .jar and .zip files under the library directory and the webapp's
 * WEB-INF/lib, plus the WEB-INF/classes directory. It then builds a URLClassLoader over these
 * URLs, installs it as the thread's context loader, walks each URL, and calls Class.forName with
 * initialization on every class name found. Results go into the two caller-supplied lists, which
 * are held in fields for the duration of the scan, and main runs the scan from the command line
 * and prints both lists.
 */
package com.zalsara.hi.utils;

import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;

public class ClassInitializationFailedScanner {

  private ClassLoader customClassLoader = null;
  private List<String> erroredClasses;
  private List<String> initializedClasses;
  private List<URL> classResources;

  /**
   * Synchronized because the lists and the loader live in fields for one scan at a time. Any
   * Throwable, including the argument check's own Exception, is printed and swallowed, so the
   * caller sees no exception and the lists may be only partly filled.
   */
  public synchronized void loadAllClasses(String webAppPath,
      List<String> erroredClasses,
      List<String> initializedClasses)
          throws Exception {
    try {
      // Both lists must start empty so that they end up holding only this scan's results.
      if (null == webAppPath || null == erroredClasses || !erroredClasses.isEmpty() ||
          null == initializedClasses || !initializedClasses.isEmpty()) {
        throw new Exception("Arguments should be non-null and with empty list.");
      }
      this.erroredClasses = erroredClasses;
      this.initializedClasses = initializedClasses;
      this.classResources = new ArrayList<URL>();

      identifyClassResources(webAppPath);
      initCustomClassLoader();
      loadClasses();
    }
    catch (Throwable t) {
      t.printStackTrace();
    }
  }

  private static final String FILE_URL_PROTOCOL = "file://";

  /**
   * Not final, because main replaces it with the second command-line argument when exactly two
   * arguments are given.
   */
  @VisibleForTesting
  public static String JETTY_LIB_LOCATION_ON_ARRAY = "/opt/jetty/lib/";
  private static final String WEB_INF_LIB = "/WEB-INF/lib";
  private static final String WEB_INF_CLASSES = "/WEB-INF/classes/";

  private void identifyClassResources(String webAppPath) throws Exception {
    // a. Add all JARS/ZIPS for all JAR/ZIPS in /opt/jetty/lib and /opt/jetty/webapps/<appPath>/WEB-INF/lib
    // b. Add /opt/jetty/webapps/<appPath>/WEB-INF/classes/

    List<String> libDirs = new ArrayList<String>();
    libDirs.add(JETTY_LIB_LOCATION_ON_ARRAY);
    libDirs.add(webAppPath + WEB_INF_LIB);

    addPathToJarsInLibs(libDirs);
    // The trailing slash makes URLClassLoader treat this entry as a directory. It is added after
    // the jars, so they are searched first.
    classResources.add(new URL(FILE_URL_PROTOCOL + webAppPath + WEB_INF_CLASSES));
  }

  private void addPathToJarsInLibs(List<String> libDirs)
      throws ClassNotFoundException, ZipException, IOException {

    for (String libDir : libDirs) {
      addPathToJarsInLib(new File(libDir));
    }
  }

  /**
   * Walks directories depth first and skips files that are not .jar or .zip, as well as paths that
   * do not exist, so a missing library directory adds nothing.
   */
  private void addPathToJarsInLib(File file) throws ClassNotFoundException, ZipException, IOException {
    if (file != null && file.exists()) {
      if (file.isDirectory()) {
        File[] files = file.listFiles();
        if (files != null) {
          for (File fileEntry : files) {
            addPathToJarsInLib(fileEntry);
          }
        }
      }
      else if ((file.getName().endsWith(".jar") || file.getName().endsWith(".zip"))) {
        // Add to the resources
        classResources.add(new URL(FILE_URL_PROTOCOL + file.getPath()));
      }
    }
  }

  private void initCustomClassLoader() throws Exception {
    URL[] paths = classResources.toArray(new URL[0]);
    System.out.println("Adding paths to class loader /hs" + paths.length);
    for (URL url : paths) {
      System.out.println(url.toString());
    }
    // The new loader's parent is the parent of the current context loader, bypassing that loader
    // itself. The context loader is replaced and is not restored afterwards.
    final ClassLoader extClassLoader = Thread.currentThread().getContextClassLoader().getParent();
    this.customClassLoader = new URLClassLoader(paths, extClassLoader);
    Thread.currentThread().setContextClassLoader(customClassLoader);
  }

  private void loadClasses() throws Exception {
    System.out.println("Loading all classes");
    for (URL res : classResources) {
      // Each jar URL goes straight to the jar branch, while the classes directory is walked with
      // an empty package prefix.
      loadClasses(new File(res.getFile()), "");
    }
  }

  private void loadClasses(File file, String packageName) throws Exception {
    if (file != null && file.exists()) {
      if (file.isDirectory()) {
        File[] files = file.listFiles();
        if (files != null) {
          for (File fileEntry : files) {
            // The prefix grows by each directory name and, for a file, ends with the file name, so
            // classes/com/x/Foo.class arrives with packageName com.x.Foo.class.
            loadClasses(fileEntry,
                (null == packageName || packageName.isEmpty()) ? fileEntry.getName() : packageName + "." + fileEntry.getName());
          }
        }
      }
      else if ((file.getName().endsWith(".jar") || file.getName().endsWith(".zip"))) {
        System.out.println("Scanning jar/zip " + file.getName());
        loadAndScanJar(file);
      }
      else if (file.getName().endsWith(".class")) {
        String fqClassName = (null == packageName || packageName.isEmpty()) ? file.getName() : packageName;
        // Drops the six characters of .class, turning com.x.Foo.class into com.x.Foo; files of any
        // other type are ignored.
        fqClassName = fqClassName.substring(0, fqClassName.length() - 6);
        fqClassName = fqClassName.replaceAll("/", ".");
        try {
          // Passing true runs static initializers, so a class whose initializer throws is recorded
          // in erroredClasses. Catching Throwable means linkage errors are recorded too instead of
          // ending the scan.
          Class.forName(fqClassName, true, customClassLoader);
          initializedClasses.add(fqClassName);
        }
        catch (Throwable t) {
          System.out.println("fqClassName " + fqClassName + " " + t.getMessage());
          t.printStackTrace();
          erroredClasses.add(fqClassName);
        }
      }
    }
  }

  private void loadAndScanJar(File jarFile) throws ClassNotFoundException, ZipException, IOException {
    // try-with-resources closes the jar even when loading fails partway.
    try (JarFile jar = new JarFile(jarFile)) {
      final Enumeration<? extends JarEntry> enumeration = jar.entries();
      String fqClassNameFromJar = null;
      ZipEntry zipEntry;
      while (enumeration.hasMoreElements()) {
        zipEntry = enumeration.nextElement();
        // Only .class entries are tried; a name such as com/x/Foo.class becomes com.x.Foo once the
        // suffix is dropped and slashes are turned into dots.
        if (zipEntry.getName().endsWith(".class")) {
          fqClassNameFromJar = zipEntry.getName();
          fqClassNameFromJar = fqClassNameFromJar.substring(0, fqClassNameFromJar.length() - 6);
          fqClassNameFromJar = fqClassNameFromJar.replaceAll("/", ".");

          try {
            Class.forName(fqClassNameFromJar, true, customClassLoader);
            initializedClasses.add(fqClassNameFromJar);
          }
          catch (Throwable t) {
            System.out.println("fqClassNameFromJar " + fqClassNameFromJar + " " + t.getMessage());
            t.printStackTrace();
            erroredClasses.add(fqClassNameFromJar);
          }
        }
      }
    }
  }

  /**
   * Expects the webapp path and, optionally, a replacement library directory, and exits with
   * status 0 even when the scan could not complete.
   */
  public static void main(String[] args) {
    try {
      System.out.println("Test started");
      if (args == null || args.length < 1) {
        printUsage();
        return;
      }
      if (args.length == 2) {
        JETTY_LIB_LOCATION_ON_ARRAY = args[1];
      }
      ClassInitializationFailedScanner scanner = new ClassInitializationFailedScanner();
      List<String> erroredClasses = new ArrayList<String>();
      List<String> initializedClasses = new ArrayList<String>();
      scanner.loadAllClasses(args[0], erroredClasses, initializedClasses);
      System.out.println("Initialized errored classes");
      for (String className : initializedClasses) {
        System.out.println("Initialized " + className);
      }
      System.out.println("Printing errored classes");
      for (String className : erroredClasses) {
        System.out.println("Errored " + className);
      }
      System.out.println("# errored classes " + erroredClasses.size());
      System.out.println("# initialized classes " + initializedClasses.size());
      System.out.println("Test completed");
    }
    catch (Exception e) {
      e.printStackTrace();
      System.out.println("Test could not complete");
    }
    System.exit(0);
  }

  private static void printUsage() {

    System.out.println("Provide the location of webapp to be scanned. For example : /opt/jetty/webapps/rest");
  }
}
