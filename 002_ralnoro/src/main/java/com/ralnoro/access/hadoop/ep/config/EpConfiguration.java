package com.ralnoro.access.hadoop.ep.config;

import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.spark.ep.SparkUtils;

import java.io.IOException;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.log4j.Logger;

/**
 * Adds the cluster's Embedded Process configuration (sasep-site.xml or ep-config.xml) to a job
 * configuration.
 */
public class EpConfiguration {
  private static final Logger logger = Logger.getLogger(EpConfiguration.class);

  private EpConfiguration() {
  }

  /**
   * Copies each EP property the configuration does not set yet, once: the configuration is then
   * marked augmented. Without an EP configuration file the configuration stays as it is.
   */
  public static void augment(Configuration conf) throws IOException {
    String augmented = InputParms.SAS_EP_CONFIG_AUGMENTED.getConfigParm();
    if (conf.getBoolean(augmented, false)) {
      return;
    }
    Configuration epSite = SparkUtils.loadSASEPSite(conf);
    if (epSite == null) {
      logger.warn("No Embedded Process configuration was found.");
      return;
    }
    for (Map.Entry<String, String> entry : epSite) {
      if (conf.get(entry.getKey()) == null) {
        conf.set(entry.getKey(), entry.getValue());
      }
    }
    conf.setBoolean(augmented, true);
  }

  /**
   * The settings the native engine reads when it boots, copied from the configuration into this
   * JVM's system properties (those the configuration sets).
   */
  public static void setSystemProperties(Configuration conf) {
    for (InputParms parm : BOOT_PARMS) {
      String value = conf.get(parm.getConfigParm());
      if (value != null) {
        System.setProperty(parm.getConfigParm(), value);
      }
    }
  }

  private static final InputParms[] BOOT_PARMS = { InputParms.SAS_EP_USER_LOCALE_LANGUAGE,
      InputParms.SAS_EP_USER_LOCALE_COUNTRY, InputParms.SAS_EP_MAX_MEMORY, InputParms.SAS_EP_TK_PLAYPEN,
      InputParms.SAS_EP_TKPATH, InputParms.SAS_EP_DEBUG, InputParms.SAS_EP_DEBUG_CPR_PATH,
      InputParms.SAS_EP_DEBUG_CPR_DISPLAY, InputParms.SAS_EP_DEBUG_CPR_HOME };
}
