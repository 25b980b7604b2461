package com.ralnoro.spark.ep.channels.file;

import com.ralnoro.access.hadoop.ep.client.FileType;
import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.config.EpConfiguration;
import com.ralnoro.access.hadoop.ep.utils.UtilityFunctions;
import com.ralnoro.hadoop.ep.hdmd.schema.Hdmd;
import com.ralnoro.hadoop.ep.hdmd.schema.HdmdFactory;
import com.ralnoro.hadoop.ep.superreader.SplitDistributor;

import java.io.IOException;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.compress.CompressionCodecFactory;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.InputFormat;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.JobConfigurable;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.apache.log4j.Logger;

/**
 * Builds splits with the inner format for the file type, regroups them through SplitDistributor,
 * and reads each one with a SuperReaderWrapper.
 */
public class SuperReaderInputFormat<K, V> extends FileInputFormat<K, V> implements JobConfigurable {

    private static final Logger      logger            = Logger.getLogger(SuperReaderInputFormat.class);
    private CompressionCodecFactory  compressionCodecs = null;
    /**
     * Set only inside getDistributedSplits. It stays null on an instance whose getSplits has not
     * run, and getRecordReader never sets it.
     */
    private String                   innerInputFormatClassName;

    /**
     * Configure the CompressionCodecFactory
     * 
     * @param job
     *            Job configuration
     */
    @Override
    public void configure(JobConf job) {
        compressionCodecs = new CompressionCodecFactory(job);
    }

    /**
     * Use the inner InputFormat class to generate splits and distribute
     * them with the Super Reader split distributor.
     * 
     * @param JobConf
     *            jobConf Job configuration
     * @param int
     *            numSplits Number of splits requested by client
     */
    @Override
    public InputSplit[] getSplits(JobConf jobConf, int numSplits) throws IOException {
        logger.info("getSplits has been called.");

        EpConfiguration.augment(jobConf);

        // On an IOException the temporary files are deleted and the exception is rethrown
        // unchanged. Unchecked exceptions skip the cleanup.
        try {
             return getDistributedSplits(jobConf, numSplits);
        } catch (IOException e) {
            UtilityFunctions.deleteTemporaryFiles(jobConf);
            throw e;
        }
    }

    /**
     * Get the wrapped superReader
     * 
     * @param InputSplit
     *            split Split to process
     * @param JobConf
     *            job
     * @param Reporter
     *            reporter
     */
    @Override
    public RecordReader<K, V> getRecordReader(InputSplit split, JobConf jobConf, Reporter reporter) throws IOException {
        Hdmd hdmd = HdmdFactory.getInputHdmdSingleton(jobConf);
        String fileType = hdmd.getFileType().getName();  
        // Upper-casing lets "parquet" and "PARQUET" map to the same constant. The JSON check in
        // getDistributedSplits does not upper-case.
        FileType epFileType = FileType.valueOf(fileType.toUpperCase());
        // The reader's inner class comes from the FileType constant, not from
        // constructInputFormatClass as used for the splits. The two are not compared.
        Class<?> innerInputFormat = epFileType.getInputFormatClass();
        String innerClassName = innerInputFormat.getName();
        logger.info("Using Super Reader Wrapper. Inner input format class [" + innerClassName + "]");
        // The split must be a FileSplit. Any other InputSplit type fails here with a
        // ClassCastException.
        return new SuperReaderWrapper<>(jobConf, (FileSplit) split, reporter, innerClassName);
    }

    /**
     * Is this file able to be split into parts
     * 
     * @param FileSystem
     *            fs File Systems
     * @param Path
     *            filename File Path
     */
    @Override
    protected boolean isSplitable(FileSystem fs, Path filename) {
        // Files whose name matches a compression codec are kept whole. Without configure, every
        // file counts as splittable.
        return (compressionCodecs != null) ? (compressionCodecs.getCodec(filename) == null) : true;
    }

    /**
     * Create a list of all splits that need to be processed using the inner
     * input format, then hand them to the split distributor.
     * 
     * @param JobConf
     *            jobConf Job configuration
     * @param int
     *            numSplits Number of splits requested by client
     */
    private InputSplit[] getDistributedSplits(JobConf jobConf, int numSplits) throws IOException {
        // Validate input metadata
        String inputHDMDFileName = jobConf.get(InputParms.SAS_EP_INPUT_METADATA.getConfigParm());
        if (inputHDMDFileName == null) {
            throw new IOException("Input metatdata must be provided.");
        }

        // Create the inner input format to get splits from the internal
        // location.
        Hdmd hdmd = HdmdFactory.getInputHdmdSingleton(jobConf);
        String fileType = hdmd.getFileType().getName();
        
        // Exact, case-sensitive match: "json" is not rejected by this line.
        if (fileType.equals("JSON"))
        	throw new IOException("JSON is no supported.");
        
        InputFormat<K, V> innerInputFormat = UtilityFunctions.constructInputFormatClass(jobConf, fileType, true);
        innerInputFormatClassName = innerInputFormat.getClass().getName();
        logger.info("Inner file input format class name [" + innerInputFormatClassName + "]");
        InputSplit[] splits = innerInputFormat.getSplits(jobConf, numSplits);

        // The distributor's result, not the inner format's array, is what getRecordReader will
        // receive.
        return SplitDistributor.getDistibution(jobConf, splits);
    }

    /**
     * Returns null until getSplits has finished the inner split step on this instance.
     */
    public String getInnerInputFormatClassName() {
        return innerInputFormatClassName;
    }
}
