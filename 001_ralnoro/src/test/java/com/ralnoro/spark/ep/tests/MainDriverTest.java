/*
 * Runs MainDriver the way its README command does, in a separate JVM. runMainDriver passes
 * "##inline##", the code, "x" and then the user arguments. It uses a local[2] master with the UI
 * off, asserts exit code 0 and returns the combined log. One test has the code write three rows as
 * CSV to the path given as its first user argument. The other passes code with a type error and
 * checks the log.
 */
package com.ralnoro.spark.ep.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * MainDriver as its README command runs it, in a JVM of its own (the Scala compiler takes its
 * class path from java.class.path): inline code is compiled into an AbstractDriver subclass and
 * run on a local Spark; code that does not compile ends with the compiler's error in the log.
 */
public class MainDriverTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private String runMainDriver(String code, String... userArgs) throws Exception {
    String root = System.getProperty("project.root", ".");
    String classPath = root + "/target/sasep.jar" + File.pathSeparator
        + new String(Files.readAllBytes(new File(root, "target/test-classpath.txt").toPath()), StandardCharsets.UTF_8).trim();
    // The user arguments come after the fixed arguments, so the first one is what the inline code
    // reads as getArgs()(0).
    List<String> command = new ArrayList<>(Arrays.asList(
        new File(System.getProperty("java.home"), "bin/java").getPath(), "@" + root + "/jvm17.args",
        "-Dspark.master=local[2]", "-Dspark.ui.enabled=false", "-cp", classPath,
        "com.ralnoro.spark.ep.MainDriver", "##inline##", code, "x"));
    command.addAll(Arrays.asList(userArgs));
    File log = tmp.newFile();
    // Each run gets a fresh temp folder as its working directory.
    Process process = new ProcessBuilder(command).directory(tmp.newFolder()).redirectErrorStream(true)
        .redirectOutput(log).start();
    // The exit code must be 0 even for code that fails to compile. brokenCodeLogsTheCompilerError
    // relies on this and checks only the log.
    assertEquals(0, process.waitFor());
    return new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
  }

  @Test
  public void inlineDriverWritesItsRows() throws Exception {
    File out = new File(tmp.getRoot(), "out");
    String code = "val spark = getSparkSession\n"
        + "import spark.implicits._\n"
        + "Seq((\"a\", 1), (\"b\", 2), (\"c\", 3)).toDF(\"name\", \"n\").write.csv(getArgs()(0))";
    String log = runMainDriver(code, out.getPath());

    TreeSet<String> rows = new TreeSet<>();
    // Spark may split the output over several part- files in any order. The rows are gathered into
    // a TreeSet so the comparison ignores file order and row order.
    File[] parts = out.listFiles((dir, name) -> name.startsWith("part-"));
    // The log is the failure message, so a run that wrote no part- files shows why.
    assertTrue(log, parts != null && parts.length > 0);
    for (File part : parts) {
      rows.addAll(Files.readAllLines(part.toPath()));
    }
    assertEquals(new TreeSet<>(Arrays.asList("a,1", "b,2", "c,3")), rows);
  }

  @Test
  public void brokenCodeLogsTheCompilerError() throws Exception {
    // Assigning a String to an Int must make the compiler report a type mismatch.
    String log = runMainDriver("val n: Int = \"three\"");
    assertTrue(log, log.contains("Generated driver compilation error"));
    assertTrue(log, log.contains("type mismatch"));
  }
}
