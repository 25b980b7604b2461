package com.ralnoro.access.hadoop.ep.metadata;

import com.ralnoro.hadoop.ep.security.CipherInfo;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.log4j.Logger;

/**
 * Opens JDBC connections to HiveServer2. A Kerberos-secured server
 * (hive.server2.authentication=KERBEROS) is reached with the server's principal and the user's
 * ticket; otherwise the user name and password are sent.
 */
public class HiveHelper {
  private static final Logger logger = Logger.getLogger(HiveHelper.class);

  private final Configuration conf;
  private final String host;
  private final String port;
  private final String user;
  private final CipherInfo password;
  private final String customURI;
  private final boolean isSSL;

  /**
   * @param customURI a complete JDBC URL to use instead of one built from host and port, or null
   * @param isSSL whether the connection is made over SSL
   */
  public HiveHelper(Configuration conf, String host, String port, String user, CipherInfo password,
      String customURI, boolean isSSL) {
    this.conf = conf;
    this.host = host;
    this.port = port;
    this.user = user;
    this.password = password;
    this.customURI = customURI;
    this.isSSL = isSSL;
  }

  /**
   * A connection to the schema. With useDelegationToken the connection authenticates with the
   * delegation token of the user's credentials instead of a Kerberos ticket.
   */
  public Connection getConnection(String schema, boolean useDelegationToken) throws IOException {
    StringBuilder url = new StringBuilder();
    if (customURI != null) {
      url.append(customURI);
    } else {
      url.append("jdbc:hive2://").append(host).append(':').append(port).append('/').append(schema == null ? "default" : schema);
      if (isSSL) {
        url.append(";ssl=true");
      }
      if (useDelegationToken) {
        url.append(";auth=delegationToken");
      } else if ("KERBEROS".equalsIgnoreCase(conf.get("hive.server2.authentication", "").trim())) {
        url.append(";principal=").append(conf.get(HiveConf.ConfVars.HIVE_SERVER2_KERBEROS_PRINCIPAL.varname));
      }
    }
    Properties info = new Properties();
    if (user != null) {
      info.setProperty("user", user);
    }
    if (password != null && password.isSet()) {
      info.setProperty("password", password.deCrypt());
    }
    logger.info("Connecting to " + url);
    try {
      return DriverManager.getConnection(url.toString(), info);
    } catch (SQLException e) {
      throw new IOException("Failed to connect to " + url + ". " + e.getMessage(), e);
    }
  }
}
