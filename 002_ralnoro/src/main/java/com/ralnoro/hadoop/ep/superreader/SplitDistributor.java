package com.ralnoro.hadoop.ep.superreader;

import com.ralnoro.access.hadoop.ep.client.InputParms;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.log4j.Logger;

/**
 * Spreads file splits over the nodes that hold them: the splits are grouped by their first host
 * and handed out one host after the other, so consecutive tasks read on different nodes.
 */
public class SplitDistributor {
  private static final Logger logger = Logger.getLogger(SplitDistributor.class);

  private SplitDistributor() {
  }

  /**
   * The splits as EPFileSplits in distribution order. The job configuration records how many
   * there are and the distribution map ("host=count,...").
   */
  public static InputSplit[] getDistibution(JobConf jobConf, InputSplit[] splits) throws IOException {
    Map<String, List<FileSplit>> splitsByHost = new LinkedHashMap<>();
    for (InputSplit split : splits) {
      FileSplit fileSplit = (FileSplit) split;
      String[] hosts = fileSplit.getLocations();
      String host = (hosts != null && hosts.length > 0) ? hosts[0] : "";
      splitsByHost.computeIfAbsent(host, h -> new ArrayList<>()).add(fileSplit);
    }

    List<InputSplit> distribution = new ArrayList<>();
    for (int round = 0; distribution.size() < splits.length; round++) {
      for (List<FileSplit> hostSplits : splitsByHost.values()) {
        if (round < hostSplits.size()) {
          FileSplit fileSplit = hostSplits.get(round);
          distribution.add(new EPFileSplit(fileSplit.getPath(), fileSplit.getStart(), fileSplit.getLength(),
              fileSplit.getLocations()));
        }
      }
    }

    StringBuilder map = new StringBuilder();
    for (Map.Entry<String, List<FileSplit>> entry : splitsByHost.entrySet()) {
      if (map.length() > 0) {
        map.append(',');
      }
      map.append(entry.getKey()).append('=').append(entry.getValue().size());
    }
    jobConf.setInt(InputParms.SAS_EP_SUPERREADER_EXPECTED_FILE_SPLITS.getConfigParm(), splits.length);
    jobConf.set(InputParms.SAS_EP_SUPERREADER_SPLIT_DISTRIBUTION_MAP.getConfigParm(), map.toString());
    logger.info("Split distribution: " + map);
    return distribution.toArray(new InputSplit[0]);
  }
}
