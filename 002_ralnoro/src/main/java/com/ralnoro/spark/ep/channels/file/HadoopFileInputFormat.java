package com.ralnoro.spark.ep.channels.file;

import com.ralnoro.access.hadoop.ep.client.FileType;
import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.config.EpConfiguration;
import com.ralnoro.access.hadoop.ep.utils.UtilityFunctions;
import com.ralnoro.hadoop.ep.hdmd.schema.Hdmd;
import com.ralnoro.hadoop.ep.hdmd.schema.HdmdFactory;

import java.io.IOException;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.compress.CompressionCodecFactory;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.InputFormat;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.JobConfigurable;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.apache.log4j.Logger;

/**
 * APIs that returns {@link HadoopFileReader}
 * 
 * 
 */
public class HadoopFileInputFormat extends FileInputFormat<Writable, Writable> implements JobConfigurable {
    
    private static final Logger logger = Logger.getLogger(HadoopFileInputFormat.class);
    /**
     * Stays null until configure is called. isSplitable treats null as "splittable".
     */
    private CompressionCodecFactory compressionCodecs = null;
    
    /**
     * Configure input format
     */
    @Override
    public void configure(JobConf jobConf) {
        compressionCodecs = new CompressionCodecFactory(jobConf);
    }
    
    /**
     * Get the list of splits to be processed from the inner input format.
     * 
     */
    @Override
    public InputSplit[] getSplits(JobConf jobConf, int numSplits) throws IOException {
        // Runs before the metadata lookup in getSplitsFromInnerInputFormat, which reads its
        // settings from this same jobConf.
        EpConfiguration.augment(jobConf);
        
        // On an IOException the temporary files are deleted and the same exception is rethrown.
        // Unchecked exceptions pass through with no cleanup.
        try {
            return getSplitsFromInnerInputFormat(jobConf, numSplits);
        } catch (IOException e) {
            UtilityFunctions.deleteTemporaryFiles(jobConf);
            throw e;
        }
    }
    
    /**
     * Get a {@link HadoopFileReader}
     * 
     * @return a new {@link HadoopFileReader}
     * @throws IOException subSystem failure
     */
    @Override
    public RecordReader<Writable, Writable> getRecordReader(InputSplit split, JobConf jobConf, Reporter reporter) throws IOException {
        // Create and get a record reader from the internal input format.
        Hdmd hdmd = HdmdFactory.getInputHdmdSingleton(jobConf);
        String fileType = hdmd.getFileType().getName();
        // Only the upper-cased type name is passed, and the result is not kept. The call runs
        // before the inner format is built.
        FileType.valueOf(fileType.toUpperCase());
        InputFormat<Writable, Writable> innerInputFormat = UtilityFunctions.constructInputFormatClass(jobConf, fileType,true);
        RecordReader<Writable, Writable> innerReader = innerInputFormat.getRecordReader(split, jobConf, reporter);
        logger.info("Inner input format  [" + innerInputFormat.getClass().getName() + "]");
        logger.info("Inner record reader [" + innerReader.getClass().getName() + "]");
        // Every record from the inner reader is passed through HadoopFileReader together with the
        // same Hdmd.
        return new HadoopFileReader(innerReader,jobConf, hdmd);
    }
    
    /**
     * The file is splittable if there is no underlying compression codec for this file.
     * 
     * @param fs File system
     * @param filename File name
     * @return True if it is splittable
     */
    @Override
    protected boolean isSplitable(FileSystem fs, Path filename) {
        // A file counts as splittable when no codec matches its name, or when configure has not
        // run yet. For example, "part.gz" finds a codec and is read whole, while "part.csv" finds
        // none and may be split.
        return (compressionCodecs != null) ? (compressionCodecs.getCodec(filename) == null) : true;
    }
    
    /**
     * Use the inner input format to get splits from the file stored by inner
     * writer.
     * 
     * returns the splits of the inner input format
     */
    private InputSplit[] getSplitsFromInnerInputFormat(JobConf jobConf, int numSplits) throws IOException {
        // Validate input metadata
        String inputHDMDFileName = jobConf.get(InputParms.SAS_EP_INPUT_METADATA.getConfigParm());
        // The metadata path must be set even though the Hdmd itself comes from the singleton.
        // Without it no splits are computed.
        if (inputHDMDFileName == null) {
            throw new IOException("Input metatdata must be provided.");
        }
        
        // Create the inner input format to get splits from the internal location.
        Hdmd hdmd = HdmdFactory.getInputHdmdSingleton(jobConf);
        String fileType = hdmd.getFileType().getName();        
        // The comparison is exact and case-sensitive, so "json" passes here. getRecordReader
        // upper-cases the name before its own lookup.
        if (fileType.equals("JSON"))
        	throw new IOException("JSON is no supported.");
        
        InputFormat<Writable, Writable> innerInputFormat = UtilityFunctions.constructInputFormatClass(jobConf, fileType,true);
        logger.info("Inner file input format class name [" + innerInputFormat.getClass().getName() + "]");
        // The splits come from the inner format as they are. This class's own FileInputFormat
        // split logic is not applied to them.
        return innerInputFormat.getSplits(jobConf, numSplits);
    }
}
