package com.ralnoro.hadoop.ep.tests;

import static org.junit.Assert.assertEquals;

import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.hadoop.ep.Version;

import org.apache.hadoop.conf.Configuration;
import org.junit.Test;

/**
 * The version of the packaged jar (its manifest says 1.0), unless the configuration names the
 * server's.
 */
public class VersionTest {

  @Test
  public void epVersionIsTheJarsUnlessTheServerVersionIsConfigured() {
    Configuration config = new Configuration(false);
    assertEquals("1.0", Version.SAS_EP_LOCAL_VERSION_IMPLEMENTATION);
    assertEquals(10000, Version.getEPVersion(config));

    config.set(InputParms.SAS_EP_VERSION_IMPLEMENTATION.getConfigParm(), " 9.4-12 ");
    assertEquals(94000, Version.getEPVersion(config));
  }
}
