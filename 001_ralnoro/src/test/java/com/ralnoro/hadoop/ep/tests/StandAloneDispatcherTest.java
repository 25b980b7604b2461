/*
 * Runs StandAloneDispatcher the way its README command does, in a separate JVM. The test writes a
 * two-column HDMD and a DS2 program to temp files. It builds the class path from target/sasep.jar
 * plus the saved test class path and points the native library path at the stub library. It then
 * counts the "DS2 program is now prepared" lines in the combined output and expects exactly one
 * per -gwn node, which is 2 here.
 */
package com.ralnoro.hadoop.ep.tests;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * StandAloneDispatcher as its README command runs it: it boots the engine stand-in and prepares
 * the program on the input metadata -gwn times.
 */
public class StandAloneDispatcherTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void preparesTheProgramOncePerGridWorkerNode() throws Exception {
    File hdmd = tmp.newFile("input.xml");
    Files.write(hdmd.toPath(), ("<hdmd fileType=\"DELIMITED\"><columns>"
        + "<column name=\"word\" type=\"VARCHAR\" bytelength=\"20\" charlength=\"20\"/>"
        + "<column name=\"n\" type=\"BIGINT\"/></columns></hdmd>").getBytes(StandardCharsets.UTF_8));
    File program = tmp.newFile("program.ds2");
    Files.write(program.toPath(), "data _null_; method run(); set in; end; enddata;".getBytes(StandardCharsets.UTF_8));

    // The project.root system property locates the build output. It defaults to the working
    // directory.
    String root = System.getProperty("project.root", ".");
    // The saved class path is trimmed so a trailing newline does not become part of its last
    // entry.
    String classPath = root + "/target/sasep.jar" + File.pathSeparator
        + new String(Files.readAllBytes(new File(root, "target/test-classpath.txt").toPath()), StandardCharsets.UTF_8).trim();
    File log = tmp.newFile();
    // The "@" argument reads JVM options from jvm17.args. Stderr is merged into the log, and the
    // child runs in the temp root.
    Process process = new ProcessBuilder(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "@" + root + "/jvm17.args", "-Djava.library.path=" + root + "/stubs/hdepjni/target",
        "-Dorg.apache.logging.log4j.level=INFO", "-cp", classPath, "com.ralnoro.hadoop.ep.client.StandAloneDispatcher",
        "-im", hdmd.getPath(), "-om", tmp.getRoot() + "/meta", "-od", tmp.getRoot() + "/out", "-is", program.getPath(),
        "-gwn", "2")).directory(tmp.getRoot()).redirectErrorStream(true).redirectOutput(log).start();
    // The exit code must be 0 before the output is checked.
    assertEquals(0, process.waitFor());

    String output = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
    Matcher prepared = Pattern.compile("DS2 program is now prepared").matcher(output);
    int prepares = 0;
    // find() is called in a loop so that every occurrence is counted, not just the first.
    while (prepared.find()) {
      prepares++;
    }
    // The whole log is the failure message, so a wrong count shows what the dispatcher printed.
    assertEquals(output, 2, prepares);
  }
}
