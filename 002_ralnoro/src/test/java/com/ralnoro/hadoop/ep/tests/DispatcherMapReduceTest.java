/*
 * Runs Dispatcher in a separate JVM with the packaged jar and the recorded test class path, and
 * checks a word count three ways: its output files, the counters in its printed summary, and the
 * failure of a repeat run into the same output folder. The child's stdout and stderr share one log
 * file. The assertions search that log for the counters, and it is also the message shown when a
 * check fails.
 */
package com.ralnoro.hadoop.ep.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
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
 * Dispatcher's MapReduce job as its README command runs it, on Hadoop's local job runner: a word
 * count whose output holds the counts and whose summary holds the job's counters; a second run on
 * the same output folder without -f fails with the job's own error.
 */
public class DispatcherMapReduceTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Builds the java command from the running JVM's home and the shared jvm17.args option file. The
   * class path is target/sasep.jar followed by the trimmed contents of target/test-classpath.txt,
   * and project.root defaults to the working directory. The child runs in the temporary folder
   * with stderr merged into the given log.
   */
  private Process start(File log, String... args) throws Exception {
    String root = System.getProperty("project.root", ".");
    String classPath = root + "/target/sasep.jar" + File.pathSeparator
        + new String(Files.readAllBytes(new File(root, "target/test-classpath.txt").toPath()), StandardCharsets.UTF_8).trim();
    List<String> command = new ArrayList<>(Arrays.asList(
        new File(System.getProperty("java.home"), "bin/java").getPath(), "@" + root + "/jvm17.args",
        "-cp", classPath, "com.ralnoro.hadoop.ep.client.Dispatcher"));
    command.addAll(Arrays.asList(args));
    return new ProcessBuilder(command).directory(tmp.getRoot()).redirectErrorStream(true).redirectOutput(log).start();
  }

  @Test
  public void wordCountRunsAndAnExistingOutputFolderFailsTheJob() throws Exception {
    // Two input files give two splits and three lines in all. In them "the", "fox" and "dog" each
    // occur twice and the other words once.
    File in = tmp.newFolder("in");
    Files.write(new File(in, "a.txt").toPath(), "the quick fox\nthe lazy dog\n".getBytes(StandardCharsets.UTF_8));
    Files.write(new File(in, "b.txt").toPath(), "dog eats fox\n".getBytes(StandardCharsets.UTF_8));
    // The output folder is only named here, not created. The first run makes it, and the second
    // run finds it already there.
    File out = new File(tmp.getRoot(), "out");
    // The separator property's value holds an '=' itself.
    String[] args = { "-id", in.getPath(), "-od", out.getPath(),
        "-map", "org.apache.hadoop.mapred.lib.TokenCountMapper", "-red", "org.apache.hadoop.mapred.lib.LongSumReducer",
        "-okc", "org.apache.hadoop.io.Text", "-ovc", "org.apache.hadoop.io.LongWritable",
        "-p", "mapreduce.output.textoutputformat.separator==>" };

    File log = tmp.newFile();
    // waitFor blocks until the child exits, and a zero exit code is required before any output is
    // read.
    assertEquals(0, start(log, args).waitFor());
    String summary = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
    TreeSet<String> counts = new TreeSet<>();
    // Lines from every part- file go into a sorted set, so the order of files and lines does not
    // matter. Each line is the word, the "=>" separator and the count. For example, "dog" occurs
    // once in each of a.txt and b.txt, giving dog=>2.
    for (File part : out.listFiles((dir, name) -> name.startsWith("part-"))) {
      counts.addAll(Files.readAllLines(part.toPath()));
    }
    assertEquals(summary, new TreeSet<>(Arrays.asList("dog=>2", "eats=>1", "fox=>2", "lazy=>1", "quick=>1", "the=>2")),
        counts);
    assertTrue(summary, summary.contains("Final Status ........: SUCCEEDED"));
    assertTrue(summary, summary.contains("Number of splits ....: 2"));
    assertTrue(summary, summary.contains("Input records .......: 3"));
    assertTrue(summary, summary.contains("Output records ......: 6"));

    File log2 = tmp.newFile();
    // The same arguments again, with no -f, must end with a non-zero exit code and the job's
    // FileAlreadyExistsException in the log.
    assertNotEquals(0, start(log2, args).waitFor());
    String failure = new String(Files.readAllBytes(log2.toPath()), StandardCharsets.UTF_8);
    assertTrue(failure, failure.contains("org.apache.hadoop.mapred.FileAlreadyExistsException: Output directory"));
  }
}
