package com.ralnoro.spark.ep.drivers;

import java.io.File;

import scala.reflect.internal.util.BatchSourceFile;
import scala.reflect.io.AbstractFile;

/**
 * A Scala source file on disk, for the compiler.
 */
public class ScalaSourceFile extends BatchSourceFile {

  public ScalaSourceFile(File file) {
    super(AbstractFile.getFile(file.getPath()));
  }
}
