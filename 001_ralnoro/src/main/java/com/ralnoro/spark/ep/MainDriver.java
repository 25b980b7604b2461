/*
 * Compiles user-supplied Scala into a driver class with an embedded Scala compiler, then
 * instantiates and runs that class. Control runs main, kickOff, runCompiledAsClass, compileAndRun
 * and createScalaInterpreter in that order. The code comes either inline from the second argument
 * or from a template file named by the third argument. The compiled class is found by name through
 * the thread context class loader, which createScalaInterpreter sets, so compiling and loading
 * must happen on the same thread. Arguments from the fourth onward go to the generated driver's
 * constructor before drive and stop are called.
 */
package com.ralnoro.spark.ep;

import com.ralnoro.access.hadoop.ep.utils.OSInformation;
import com.ralnoro.access.hadoop.ep.utils.UtilityFunctions;
import com.ralnoro.hadoop.ep.Version;
import com.ralnoro.spark.ep.drivers.AbstractDriver;
import com.ralnoro.spark.ep.drivers.ScalaSourceFile;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

import scala.collection.JavaConversions;
import scala.collection.Seq;
import scala.io.BufferedSource;
import scala.io.Codec;
import scala.io.Source;
import scala.reflect.internal.util.SourceFile;
import scala.reflect.io.VirtualDirectory;
import scala.tools.nsc.Settings;
import scala.tools.nsc.interpreter.IMain;
import scala.tools.nsc.interpreter.Results;
import scala.tools.nsc.settings.MutableSettings;

public class MainDriver {

   private final static Logger logger = Logger.getLogger(MainDriver.class);
   
   /**
    * Runs once when the class is loaded, so the version line is logged before main does any work.
    */
   static
   {
	   // Making sure version is always available.
	   logger.info("SAS Embedded Process implementation version: "
			   + Version.SAS_EP_LOCAL_VERSION_IMPLEMENTATION);
   }
   
   /**
    * Prepends the standard imports and defines spark, sc and optionally hive inside the
    * interpreter, so that later interpreted code can use them directly; failures are logged, not
    * thrown.
    */
   public static void importPackagesIntoInterpreter(IMain interpreter, ByteArrayOutputStream interpreterOutput)
	{
		StringBuffer sourceCode = SparkUtils.generateScalaImportStatements();
		
		// Need these imports in order to do some DataFrame work outside of SASContext.
		sourceCode.append("val spark = SparkSessionManager.getSparkSession;");
		sourceCode.append("val sc = spark.sparkContext;");
		
		// The hive value is defined only when LLAP or the Hive Warehouse Connector is in use, so
		// code that refers to it compiles only in those setups.
		if( SparkSessionManager.isHiveLLAP() || UtilityFunctions.useHiveWarehouseConnector() )
			sourceCode.append("val hive = SparkSessionManager.getHiveWarehouseSession;");
			
		final Results.Result result = interpreter.interpret(sourceCode.toString());
		// Flushing pushes buffered compiler text through the PrintWriter into interpreterOutput
		// before it is read below.
		interpreter.out().flush();
		
		// Output the message from the compiler due to errors.
		final String compilerMessage = interpreterOutput.toString();
		if( compilerMessage != null && compilerMessage.length() > 0)
			logger.info("Scala compiler messages: [\n" + compilerMessage + "\n]");

		// Results.Success is a Scala singleton object, so reference comparison is enough; any
		// other result, such as an error or incomplete input, is only logged.
		if (result == Results.Success$.MODULE$)
			logger.info("Packages import finished successfully.");
		else
			logger.error("Failed to import packages. Result: " + result.toString());
		
		// reset the buffers
		interpreterOutput.reset();
	}
   
    /**
     * Builds compiler settings, creates the interpreter writing its messages to interpreterWriter,
     * initializes it synchronously and installs its class loader on the current thread.
     */
    public static IMain createScalaInterpreter(PrintWriter interpreterWriter)
	{
		// Step 1 : Create the settings
		final Settings compilerSettings = new Settings();
		((MutableSettings.BooleanSetting) compilerSettings.usejavacp()).v_$eq(true);
		((MutableSettings.BooleanSetting) compilerSettings.deprecation()).v_$eq(true);
		((MutableSettings.BooleanSetting) compilerSettings.unchecked()).v_$eq(true);
		compilerSettings.Yreplclassbased().v_$eq(true);
		
		// Hey, it should be FAST!
		compilerSettings.optimise().v_$eq(true);
		// Set the maximum length of generated names for the driver.
		compilerSettings.maxClassfileName().v_$eq(1024);

		// These diagnostics are turned on only at debug level, although they are logged at info.
		if (logger.isDebugEnabled()) {
			compilerSettings.Ylogcp().v_$eq(true);
			compilerSettings.printtypes().v_$eq(true);

			// experimental
			compilerSettings.showPhases().v_$eq(true);

			logger.info("Compiler Setting class path : " + compilerSettings.defaultClasspath());
			logger.info("Class path value            : " + compilerSettings.classpath().value());
			logger.info("Class path isSetByUser      : " + compilerSettings.classpath().isSetByUser());
		}

		// The in-memory directory is created, but compiled output goes to the Java temp directory.
		new VirtualDirectory("InMemory", null);
		// Compiled class files are written to the Java temp directory.
		compilerSettings.outputDirs().setSingleOutput(OSInformation.getJavaTempDir());

		final IMain interpreter = new IMain(compilerSettings, interpreterWriter);

		if (logger.isDebugEnabled()) {

			logger.info("Interpreter class loader : " + interpreter.classLoader());

			logger.info("Interpreter class loader : " + interpreter.getClass().getClassLoader());
		}

		// Initialization must finish before classLoader() is read for the context class loader
		// below.
		interpreter.initializeSynchronous();
		// For class loader to locate classes in memory directory (in Scala 2.12,
		// IMain.setContextClassLoader() no longer sets it)
		Thread.currentThread().setContextClassLoader(interpreter.classLoader());

		logger.info("Scala compiler and interpreter initialized.");

		return interpreter;
	}

	/**
	 * Reads the file as UTF-8 line by line and ends every line with "\n", so "a\r\nb" becomes
	 * "a\nb\n"; the result is returned as bytes.
	 */
	private byte[] loadStubScalaCodeFile(String baseFileName)
			throws IOException {
		// Cheap emulation to read from custom scala template.
		final StringBuilder buffer = new StringBuilder();

		try (BufferedSource stubSource = Source.fromFile(baseFileName,
				Codec.UTF8())) {

			// Create a buffer to read data
			try (BufferedReader stubReader = stubSource.bufferedReader()) {

				String stubLine;

				while ((stubLine = stubReader.readLine()) != null)
					buffer.append(stubLine).append("\n"); // readline skips CR,
															// need to restore
			}
		}

		return buffer.toString().getBytes();
	}

	/**
	 * Each call builds a fresh interpreter and returns the compiled driver class, or null when
	 * compilation fails.
	 */
	@SuppressWarnings("unchecked")
	private Class<? extends AbstractDriver> compileAndRun(byte[] userCode, boolean isFromFile)
			throws NoSuchAlgorithmException, ClassNotFoundException, IOException {

		Seq<SourceFile> codeSeq;

		final ByteArrayOutputStream interpreterOutput = new ByteArrayOutputStream();
		final PrintWriter interpreterWriter = new PrintWriter(interpreterOutput);
		final IMain interpreter = createScalaInterpreter(interpreterWriter);

		try {
			final long start = System.currentTimeMillis();
			boolean compilationResult = false;
			// Use class name unique to this scala script by forcing it into the
			// code itself.
			String className = SparkUtils.generateClassNameFromCode(userCode);
			if (isFromFile) {
				File driverScalaFile = SparkUtils.generateDriverApplicationCodeIntoFile
						(userCode, className);
				final SourceFile scalaSourceFile = new com.ralnoro.spark.ep.drivers.ScalaSourceFile(driverScalaFile);
				final List<SourceFile> sourceList = Collections.singletonList(scalaSourceFile);
				// compileSources takes a Scala Seq, so the one-element Java list is converted
				// through a Scala iterator.
				codeSeq = JavaConversions.asScalaIterator(sourceList.iterator()).toSeq();
				compilationResult = interpreter.compileSources(codeSeq);
			} else {
				String driverCode = SparkUtils.generateDriverApplicationCode(userCode, className);
				compilationResult = interpreter.compileString(driverCode);
			}

			final long endCompile = System.currentTimeMillis();
			final long compileTime = endCompile - start;

			if (compilationResult) {
				logger.info("Compilation of generated driver was successfull. From file is "
						+ isFromFile + ". Compile time: " + compileTime + " ms.");

				// This loader is the interpreter's own, installed by createScalaInterpreter; the
				// cast is unchecked and is not verified against AbstractDriver here.
				final Class<? extends AbstractDriver> clazz = (Class<? extends AbstractDriver>) Thread
						.currentThread().getContextClassLoader().loadClass(className);

				// Generated and compiled wrapper application.
				return clazz;
			} else {
				// Flushing first ensures the whole compiler error text is in the buffer before it
				// is logged.
				interpreterWriter.flush();
				logger.error("Generated driver compilation error:\n" + interpreterOutput.toString());
			}
		} finally {
			// The streams are closed on both paths, including after the class has been chosen as
			// the return value.
			interpreterOutput.close();
			interpreterWriter.close();
		}

		// Reached only when compilation reported failure.
		return null;
	}

	/**
	 * Expects args[0] as a marker, args[1] as inline code, args[2] as a template file name, and
	 * the driver's own arguments from args[3] on.
	 */
	@SuppressWarnings("unchecked")
	private void runCompiledAsClass(String[] args) throws Exception {

		Class<? extends AbstractDriver> genDriverClass;

		// The "##inline##" prefix selects args[1] as the source text; otherwise the file named by
		// args[2] is read.
		if (args[0] != null && args[0].startsWith("##inline##")) {
			genDriverClass = compileAndRun(args[1].getBytes(), false);
		} else {
			final byte[] userCode = loadStubScalaCodeFile(args[2]);
			genDriverClass = compileAndRun(userCode, false);
		}

		// We have driver application to run!!!
		if (genDriverClass != null) {
			// With five arguments, userArgs has length 2 and holds args[3] and args[4]; with fewer
			// than three arguments the array size is negative and an exception is thrown.
			String[] userArgs = new String[args.length - 3];
			for (int i = 3; i < args.length; i++) {
				userArgs[i - 3] = args[i];
			}

			final Constructor<? extends AbstractDriver> constructor = genDriverClass
					.getConstructor(String[].class);

			// Wrapping userArgs in an Object[] passes it as the single String[] parameter instead
			// of spreading it as varargs.
			final AbstractDriver userApp = constructor.newInstance(new Object[] { userArgs });

			logger.info("Running generated driver application.");
			long start = System.currentTimeMillis();
			// stop is called only after drive returns normally, and the logged time covers both
			// calls.
			userApp.drive();
			userApp.stop();
			long executionTime = System.currentTimeMillis() - start;
			logger.info("Generated driver application is finished. Execution time: " + executionTime
					+ " ms.");
		}
	}

	private void runInterpretedInShell(String[] args) throws IOException {
		final byte[] userCode = loadStubScalaCodeFile(args[2]);

		ByteArrayOutputStream interpreterOutput = new ByteArrayOutputStream();
		final PrintWriter interpreterWriter = new PrintWriter(interpreterOutput);
		final IMain interpreter = createScalaInterpreter(interpreterWriter);
		importPackagesIntoInterpreter(interpreter, interpreterOutput);

		try {
			String sourceCode = new String(userCode, StandardCharsets.UTF_8);

			logger.info("Running Scala code:\n\n" + sourceCode + "\n\n");

			final Results.Result result = interpreter.interpret(sourceCode);
			interpreter.out().flush();

			if (result != Results.Success$.MODULE$) {
				// Output the message from the compiler due to errors.
				final String compilerMessage = interpreterOutput.toString();
				if (compilerMessage != null && compilerMessage.length() > 0)
					logger.info("Scala compiler messages: [\n" + compilerMessage + "\n]");

				logger.error("Failed to interpret Scala code. Result: " + result.toString() + ".\n"
						+ compilerMessage);
			}

			interpreterWriter.flush();
		} catch (Exception ex) {
			logger.error("Exception occurred", ex);
		} finally {
			interpreterOutput.close();
			interpreterWriter.close();
		}
	}

   /**
    * This timing covers compilation as well as execution, unlike the timings logged inside.
    */
   private void kickOff(String[] args) throws Exception  {
	   long start = System.currentTimeMillis();
	   
	   runCompiledAsClass(args);
       
       long executionTime = System.currentTimeMillis() - start;
	   logger.info("Generated driver program is finished. Execution time: " + executionTime + " ms.");
   }
   
    public static void main(String[] args) throws Exception {
    	
        MainDriver compiler = new MainDriver();
        compiler.kickOff(args);
    }
}
