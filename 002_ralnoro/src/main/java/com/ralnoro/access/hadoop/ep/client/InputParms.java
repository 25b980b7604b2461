/*
 * Defines a fixed set of configuration properties for the Embedded Process, each constant pairing
 * a property key string with a human-readable description. Every constant goes through the same
 * two-argument constructor, which stores both strings in final fields; getConfigParm and
 * getDescription are the only ways to read them back. Lookups run one way only, from constant to
 * key, since nothing here maps a key string back to its constant. The instances are created once
 * when the enum class is initialized and never change afterwards, so they hold no mutable state.
 * Every key begins with "sas.ep.", "sas.epcs." or "spark.sas.ep.", but a key is not derived from
 * its constant's identifier.
 */
package com.ralnoro.access.hadoop.ep.client;

/**
 * Enum list of the accepted input parameters that can be used to drive SAS Embedded Process.
 *
 */
public enum InputParms
{
          /**
           * Each constant passes the property key first and the description second, matching the
           * only constructor. Declaration order, not alphabetical order, fixes ordinal() and the
           * order returned by values(), so inserting a constant in the middle shifts the ordinals
           * of every constant after it. The list uses leading commas: each new entry starts with
           * ", " and the list ends with a lone semicolon. Appending a property therefore means
           * adding one line just above that semicolon. Nothing in the enum checks that keys are
           * distinct, so a new key must be compared against the existing ones by hand.
           */
          SAS_EP_APPLY_SPECIAL_CHARACTER_FILTER("sas.ep.apply.special.character.filter", "Indicates if special characters filter will be applied")
        , SAS_EP_BYTES_PER_CHARACTER("sas.ep.bytes.per.character",  "Number of bytes per character.")
        , SAS_EP_CLASSPATH("sas.ep.classpath",  "The Embedded Process class path that will be added to the JVM class path.")
        , SAS_EP_CLIENT_OS_ARCHITECTURE("sas.ep.client.os.architecture", "The client operation system achitecture.")
        , SAS_EP_CLIENT_OS_BYTE_ORDER("sas.ep.client.os.byte.order", "The client OS native byte order.")
        , SAS_EP_CLIENT_OS_NAME("sas.ep.client.os.name", "The client operation system name.")
        , SAS_EP_COMPUTE_THREADS("sas.ep.compute.threads", "Number of compute threads. " +
                "Compute threads are TK threads running the DS2 program.")
        , SAS_EP_CONFIG_AUGMENTED("sas.ep.config.augmented",  "Flag indicating if the configuration is augmented with the EP properties.")
        , SAS_EP_CONFIG_FILE("sas.ep.config.file",  "The EP configuration file name on HDFS.")

        /*
         * The date and time when the EP configuration file was created.
         */
        , SAS_EP_CONFIG_TIMESTAMP("sas.ep.config.timestamp",  "The time and date when the EP configuration file was created.")
        , SAS_EP_DEBUG("sas.ep.debug",  "Internal use only. Indicates the EP will run with a debugger attached to it." )
        , SAS_EP_DEBUG_CPR_DISPLAY("sas.ep.debug.cpr.display",  "Internal use only. CPR xterm DISPLAY variable.")
        , SAS_EP_DEBUG_CPR_HOME("sas.ep.debug.cpr.home",  "Internal use only. CPR home directory from where .cprc file will be loaded")
        , SAS_EP_DEBUG_CPR_PATH("sas.ep.debug.cpr.path",  "Internal use only. Location of CPR program." )
        , SAS_EP_DEBUG_DEBUGGABLE_TASKS("sas.ep.debug.debuggable.tasks",  "Internal use only. Number of debuggable tasks." )

        /*
         * The dispatch method STANDARD or OOZIE
         */
        , SAS_EP_DISPATCH_METHOD("sas.ep.dispatch.method", "Either STANDARD (default) or OOZIE.")
        , SAS_EP_DS2_FILE("sas.ep.ds.file", "DS2 source file to be executed.")
        , SAS_EP_DS2_KEEP_COLUMNS("sas.ep.ds2.keep.columns" , "The name of the columns that will go into the keep list.")
        , SAS_EP_DS2_KEEP_LIST("sas.ep.ds2.keep.list" , "The keep list file name containing the keep= columns." )
        , SAS_EP_EXECUTION_PLATFORM("sas.ep.execution.platform", "Either MAPRED (default) or SPARK." )
        , SAS_EP_FORCE_OVERWRITE("sas.ep.force.overwrite", "Overwrite files in the output folder.")
        , SAS_EP_FORMAT_FILE("sas.ep.format.file",  "User specified format file name." )
        , SAS_EP_GRIDPARMS_FILE("sas.ep.gridparms.file",  "File name containing the grid parameters for loading data into HPA or CAS." )
        , SAS_EP_HIVE_TOKEN_FILE_LOCATION("sas.ep.hive.token.file.location",  "The Hive server delegation token temporary file name." )
        , SAS_EP_HIVE_METASTORE_TOKEN_FILE_LOCATION("sas.ep.hive.metastore.token.file.location",  "The Hive Metastore server delegation token temporary file name." )
        , SAS_EP_HOME("sas.ep.home",  "The Embedded Process home folder.")
        , SAS_EP_HDP_VERSION("sas.ep.hdp.version",  "Hortonwork version number. Need by the Spark EP.")
        , SAS_EP_HDP_VERSION_SPARK("spark.sas.ep.hdp.version",  "Hortonwork version number. Need by the Spark EP.")
        , SAS_EP_HPA_MODE("sas.ep.hpa.mode",  "Indicates the grid mode: (HPA/CAS) input or output." )
        , SAS_EP_HPA_OUTPUT_CONCURRENT_NODES("sas.ep.hpa.output.concurrent.nodes",  "The number of concurrent nodes allowed to run HPA output tasks." )
        , SAS_EP_HPA_OUTPUT_TASKS_PER_NODE("sas.ep.hpa.output.tasks.per.node",  "The number of HPA output tasks running per node." )
        , SAS_EP_HPA_OUTPUT_TASKS_PER_EXECUTOR("sas.ep.hpa.output.tasks.per.executor"
                ,  "(SPARK ONLY) The number of HPA output tasks running per executor container." )
        , SAS_EP_HPA_WORKER_NODES("sas.ep.hpa.worker.nodes",  "The number of HPA/CAS worker nodes." )
        , SAS_EP_HPA_WRITE_BACK_TASKS("sas.ep.num.write.back.tasks",  "The number of HPA/CAS worker nodes." )
        , SAS_EP_INPUT("sas.ep.input",  "Input file or folder name." )
        , SAS_EP_INPUT_BUFFERS("sas.ep.input.buffers",  "The number of buffers used to store input data." )
        , SAS_EP_INPUT_METADATA("sas.ep.input.metadata",  "The input metadata file name.")

        /*
         * Input record format. Tells the EP process what is the format of the input record:
         * DELIMITED, FIXED, NATIVE ...
         */
        , SAS_EP_INPUT_RECORD_FORMAT("sas.ep.input.record.format",  "Input record format. " +
                "Tells the EP process what is the format of the input record: DELIMITED, FIXED, NATIVE ...")
        , SAS_EP_INPUT_THREADS("sas.ep.input.threads",  "Number of Java SuperReader threads used to "
                + "read data from file splits." )
        , SAS_EP_IS_DELETE_INPUT_METADATA("sas.ep.is.delete.input.metadata",
                                             "Flag indicating the input metadata file must be delete after job completion." )
        , SAS_EP_IS_DELETE_OUTPUT_FOLDER("sas.ep.is.delete.output.folder",
                                         "Flag indicating the temporary output folder must be delete after job completion." )
        , SAS_EP_JDBC_CUSTOM_URI("sas.ep.jdbc.custom.uri",  "A custom JDBC connection string." )
        , SAS_EP_JOB_CONF_FILE_NAME("sas.ep.job.conf.file.name",
                                      "A temporary file used to store the serialized job configuration object." )
        , SAS_EP_JOB_TYPE("sas.ep.job.type",  "An integer value indicationg the type of job. See JobType.." )
        , SAS_EP_ITEM_STORE_FILE("sas.ep.item.store.file",  "Specifies the HDFS location of the item store file " +
        "containing DS2 program and formats" )
        , SAS_EP_JAVA_PLAYPEN("sas.ep.java.playpen",  "Java playoen folder added to the class path."  )
        , SAS_EP_LD_PRELOAD("sas.ep.ld.preload",  "The libraries to pre-loaded before EP execution. Usually libjsig.so." )
        , SAS_EP_LITTLE_ENDIAN("sas.ep.little.endian",
                                  "Tells whether Java code is running on a system where the native byte order is little-endian." )
        , SAS_EP_LLAP_SQL_STATEMENT("sas.ep.llap.sql.statement",
                                      "The LLAP Input Format SQL Statement that is passed down for execution." )
        , SAS_EP_LOCAL("sas.ep.local",  "Internal use only. Used when running EP on a local machine with CPR." )
        , SAS_EP_MAP_ALLOW_MULTIPLE_COMPUTE_THREADS("sas.ep.map.allow.multiple.threads",
                                                      "Flag indicating multiple compute threads are allowed or not.")

        /*
         * For non-YARN frameworks. The maximum amount of memory in bytes the Embedded Process is allowed to use.
         */
        , SAS_EP_MAX_MEMORY("sas.ep.max.memory",
                              "For non-YARN frameworks. The maximum amount of memory in bytes the Embedded Process is allowed to use. " )
        , SAS_EP_OPTIMAL_INPUT_BUFFER_SIZE_MB("sas.ep.optimal.input.buffer.size.mb", "The optimal size of an input buffer in MB")
        , SAS_EP_OUTPUT("sas.ep.output",  "Output folder name." )
        , SAS_EP_OUTPUT_BUFFERS("sas.ep.output.buffers",  "Number of buffers used for output data.")
        , SAS_EP_OUTPUT_DELIMITER("sas.ep.output.delimiter",  "Delimiter to be used in the output data file" )
        , SAS_EP_OUTPUT_EXTERNAL_WAREHOUSE(
            "sas.ep.output.external.warehouse",
            "Specifies the location of the temporary external table used by HCatalog and HDP 3.x" ) ,
        /**
         * Unlike its neighbours, this entry's separating comma sits at the end of the previous
         * entry rather than at the start of this line. Anyone inserting or moving a constant here
         * must still leave exactly one comma between adjacent constants, or the enum will not
         * compile. The block comments placed above some constants, including those after this
         * line, exist only in source. At runtime, the second constructor argument is the only text
         * reachable, through getDescription. Editing a block comment therefore changes nothing a
         * caller can see, while editing the description literal changes what callers receive.
         */
        SAS_EP_OUTPUT_ENCODING("sas.ep.output.encoding",  "The encoding that is assigned to the output HDMD." )

        /*
         * Specifies the output file format used by the Spark Embedded Process to write the output records.
         * Supported formats: parquet, json, orc, text, csv
         */
        , SAS_EP_OUTPUT_FILE_FORMAT("sas.ep.output.file.format", "Specifies the output file format used by the Spark Embedded Process to write the output records. Supported formats: parquet, json, orc, text, csv."  )

        /*
         * Internal use only. This property is not the users's provided OutputFormat class name.
         */
        , SAS_EP_OUTPUT_FORMAT_CLASS("sas.ep.output.format.class",
                                       "Internal use only. This property is not the users's provided OutputFormat class name." )
        , SAS_EP_OUTPUT_METADATA("sas.ep.output.metadata",  "Output metadata folder name." )

        /*
         * Output record format. Tells the EP process what is the format of the output record:
         * DELIMITED, FIXED, ...
         */
        , SAS_EP_OUTPUT_RECORD_FORMAT("sas.ep.output.record.format",  "Output record format. " +
                "Tells the EP process what is the format of the output record: DELIMITED, FIXED, ..." )
        , SAS_EP_OUTPUT_TEXT_QUALIFIER("sas.ep.output.text.qualifier",  "Text qualifier to be used in the output data file" )
        , SAS_EP_OUTPUT_THREADS("sas.ep.output.threads",  "Number of Java SuperWriter threads used to "
                + "retrieve output data from DS2." )
        , SAS_EP_OUTPUT_TABLE_OPTONS("sas.ep.output.table.options",  "User-specified options that are appended to the Hive CREATE TABLE statement." )
        , SAS_EP_OUTPUT_RUNSTATS("sas.ep.output.runstats",  "Whether STATS should be run against the created output table." )

        /**
         * Specifies the current version of the Embedded Process
         */
        , SAS_EP_READER_FRAMEWORK_VERSION("sas.ep.reader.framework.version",  "Indicates the EP current version")
        , SAS_EP_REDUCE_ALLOW_MULTIPLE_COMPUTE_THREADS("sas.ep.reduce.allow.multiple.threads",  "Flag indicating multiple compute threads are allowed or not.")
        , SAS_EP_SAS_SESSION_ENCODING("sas.ep.sas.session.encoding",  "The SAS Session encoding")
        , SAS_EP_SELECT_COLUMN_LIST("sas.ep.select.column.list",
                                         "Comma separated list of columns added to HCatalog Schema.")
        , SAS_EP_SPARK_HADOOPFILE_INPUTFORMAT("sas.ep.spark.hadoopfile.inputformat",
                                                "Internal use only. The name of the EP HadoopFileInputFormat class." )
        , SAS_EP_SPARK_CONTINUOUS_SESSION("sas.ep.spark.continuous.session",
                                            "Boolean value indicating if Spark EP Continuous Session will be used." )
        , SAS_EP_SPARK_CONTINUOUS_SESSION_TIMEOUT("sas.ep.spark.continuous.session.timeout",
                                                    "Number of seconds waiting for requests before EPCS time out." )
        , SAS_EP_SPARK_DATASET_STORAGE_LEVEL("sas.ep.spark.dataset.storage.level",  "The stotage level used to store Spark datasets.")
        , SAS_EP_SPARK_LAUNCH_MODE("sas.ep.spark.launch.mode",  "How the Spark application is submitted. Either sparksubmit or yarnclient" )

        /*
         * The DatasetPartitionOutputChannel version to be used to assemble DS2 data.
         */
        , SAS_EP_OUTPUT_CHANNEL_VERSION("sas.ep.output.channel.version",  "The DatasetPartitionOutputChannel version to be used." )

        /*
         * The mechanism used to store DS2 output data: system memory (heap) or mapped memory (mmap).
         */
        , SAS_EP_OUTPUT_STORAGE_LEVEL("sas.ep.output.storage.level",  "The mechanisn used by the dataset output channel to store DS2 output data: heap or mmap." )
        , SAS_EP_NATIVE_BUFFER_STORAGE_TYPE("sas.ep.native.buffer.storage.type",
                                              "The EP native buffer storage type used to transfer data between Java and DS2: TKNATIVE, NATIVE, MMAP." )
        , SAS_EP_SUPERREADER_DISTRIBUTION_MAP_DIR("sas.ep.superreader.distribution.map.dir",  "Internal use only. The folder where the distribution map is stored." )
        , SAS_EP_SUPERREADER_OUTPUT_FILE_PREFIX("sas.ep.superreader.output.file.prefix",  "The prefix on the output file name")
        , SAS_EP_SUPERREADER_EXPECTED_FILE_SPLITS("sas.ep.superreader.expected.file.splits"
                ,  "The number of expected file splits returned from File Input Format.")
        , SAS_EP_SUPERREADER_SPLIT_DISTRIBUTION_MAP("sas.ep.superreader.split.distribution.map"
                ,  "Internal use only. A string representing the whole split distribution map.")
        , SAS_EP_SUPERREADER_TASKS_PER_NODE("sas.ep.superreader.tasks.per.node",  "Maximum number of SuperReader tasks per node")
        , SAS_EP_TEMP_DIR("sas.ep.tempdir",  "The temporary folder used by the Embedded Process to write temporary files." )

        /**
         * The temporary folder used by the Embedded Process to write temporary output table files to S3.
         */
        , SAS_EP_S3_JOB_OUTPUT_TEMPDIR("sas.ep.s3.job.output.tempdir",  "The temporary folder used by the Embedded Process to write temporary output table files to S3." )
        , SAS_EP_TKPATH("sas.ep.tkpath",  "TK PATH environment variable. Passed to tkBoot" )
        , SAS_EP_TK_PLAYPEN("sas.ep.tk.playpen",  "TK PLAYPEN full path" )

        /**
         * TKTS Statement attribute TKTS_ATTR_NULL_BEHAVIOR (TKTS_NB_ANSI or TKTS_NB_MISSING).
         */
        , SAS_EP_TKTS_STMT_ATTR_NULL_BEHAVIOR("sas.ep.tkts.stmt.attr.null.behavior"
                                                 ,  "TKTS Statement attribute TKTS_ATTR_NULL_BEHAVIOR. (TKTS_NB_ANSI or TKTS_NB_MISSING)." )
        , SAS_EP_TRACE_LEVEL("sas.ep.server.trace.level",  "The level of trace the EP will run with." )

        /*
         * The UDF JAR file. Revisit this. We might have a better way to get the jar file.
         */
        , SAS_EP_UDTF_JAR_FILE("sas.ep.udtf.jar.file", "The UDF JAR file. Revisit this. We might have a better way to get the jar file.")

        /*
         * Uppercase two-letter ISO-3166 code for user country.
         */
        , SAS_EP_USER_LOCALE_COUNTRY("sas.ep.user.locale.country", "Uppercase two-letter ISO-3166 code for user country.")

        /*
         * Lowercase two-letter ISO-639 code for user language.
         */
        , SAS_EP_USER_LOCALE_LANGUAGE("sas.ep.user.locale.language", "Lowercase two-letter ISO-639 code for user language.")

        /*
         * User locale
         */
        , SAS_EP_USER_LOCALE("sas.ep.user.locale", "User locale.")
        , SAS_EP_USER_PROVIDED_FILES_TEMP_FOLDER("sas.ep.user.provided.files.temp.folder"
                ,  "A temporary folder containig user provided files. User provided files are added to the job class path" )
        , SAS_EP_SERVER_CACHE_FOLDER("sas.ep.server.cache.folder",  "The EP Server local cache on the cluster nodes used by mmap." )
        , SAS_EP_USER_NAME("sas.ep.user.name",  "The user running the job." )
        , SAS_EP_USER_ENCODED_PASSWORD("sas.ep.user.encoded.password",  "The user's encoded password." )
        , SAS_EP_VERSION_MAJOR("sas.ep.version.major",  "SAS Major version: For instance 94"  )
        , SAS_EP_VERSION_MINOR("sas.ep.version.minor",  "Minor version. For instance: 3, for M3" )
        , SAS_EP_VERSION_DELTA("sas.ep.version.delta",  "Delta version. Something in between maintenance" )
        , SAS_EP_VERSION_IMPLEMENTATION("sas.ep.version.implementation",  "Implementation version that comes from the JAR file." )
        , SAS_EP_WRITE_METADATA_FILE("sas.ep.write.meta",  "Writes the metadata file to HDFS. If not specified default to TRUE" )
        // ----------------------------------------------------------------------------------------------
        // EPCS Properties
        //-----------------------------------------------------------------------------------------------

        /**
         * Specifies the type of EPCS session (legacy or interactive).
         */
        , SAS_EPCS_SESSION_TYPE("sas.epcs.session.type"
                ,  "The EPCS session type. Either legacy or interactive." )

        , SPD_MDF_FILE("sas.ep.spd.mdf.file", "Location of the SPDE mdf file.")
        , SPD_OUT_FILE_NAME("sas.ep.spd.output.file.name"
                       , "SPD Output file data name.")
        , SPD_OUTPUT_MDREAD_MAX_RETRIES("sas.ep.spd.output.md.max.retries"
                       , "Number of retries and time between retries when reading the EP output Metadata in SPDOutputFormat default is 10 retries w/ 250 milli wait")
        , SPD_OUTPUT_MDREAD_RETRY_MILLIS("sas.ep.spd.output.md.retry.millis"
                    , "Number of milliseconds between retries.")
        , SPD_OUTPUT_METADATA("sas.ep.spd.output.metadata", "SPD Output metadata folder. This will be set programatically when the SAS_EP_OUTPUT_METADATA is re-directed to a temp location")
        , SAS_EP_AZURE_TENANT_ID("sas.ep.azure.tenant.id", "The Azure tenant ID .")
        , SAS_EP_AZURE_RESOURCE_NAME("sas.ep.azure.resource.name", "The Azure resource name." )
        , SAS_EP_SQLSERVER_EXTERNAL_DATASOURCE("sas.ep.sqlserver.external.datasource", "SQLServer external data source name.")
        , SAS_EP_SQLSERVER_EXTERNAL_FILEFORMAT("sas.ep.sqlserver.external.fileformat", "SQLServer external file format name.")
        ;

    /**
     * Holds the property key, such as "sas.ep.input", and is returned by getConfigParm. Java keeps
     * fields and methods in separate namespaces, so this field does not hide the inherited
     * Enum.name() method. For SAS_EP_INPUT, name() still returns "SAS_EP_INPUT" while this field
     * holds "sas.ep.input". Code that needs the configuration key must call getConfigParm rather
     * than name(). The two also differ in more than case and separators: SAS_EP_DS2_FILE maps to
     * "sas.ep.ds.file", and SAS_EP_TRACE_LEVEL maps to "sas.ep.server.trace.level".
     */
    private final String name;

    /**
     * Free-text explanation of the property, returned unchanged by getDescription. It is final and
     * assigned once in the constructor, so it stays the same for the life of the class. No code in
     * the enum parses or validates this text.
     */
    private final String description;



    /**
     * @param propName
     *        a parm to be passed to the EP program accessible through System
     *        Properties
     * @param propDescription
     *        the description of the parm
     */
    InputParms( String propName, String propDescription)
    {
        // Enum constructors are implicitly private and run exactly once per constant while the
        // enum class is being initialized, in declaration order. Neither argument is checked for
        // null. Every constant shown passes string literals or concatenations of literals, so
        // neither field is ever null here.
        this.name = propName;
        // Both assignments happen before any code outside the enum can reach the constant. Because
        // the fields are final, any thread that obtains a constant sees both values fully set.
        this.description = propDescription;
    }
    /**
     * @return the configParm
     */
    public String getConfigParm()
    {
        // Returns the stored key exactly as it was written in the constant declaration, with no
        // prefixing, trimming or case change. For example,
        // SAS_EP_HDP_VERSION_SPARK.getConfigParm() returns "spark.sas.ep.hdp.version", while
        // SAS_EP_HDP_VERSION.getConfigParm() returns "sas.ep.hdp.version". Callers that read or
        // write a configuration entry must use this value rather than building a key from the
        // constant's identifier.
        return name;
    }
    /**
     * @return the description
     */
    public String getDescription()
    {
        // Returns the stored description string. Where a description was written as several
        // literals joined with "+", the compiler folds them into a single constant string,
        // including any space placed at a literal boundary. SAS_EP_COMPUTE_THREADS therefore
        // returns "Number of compute threads. Compute threads are TK threads running the DS2
        // program." as one string. A space is lost only if neither adjoining literal supplies it.
        return description;
    }


}
