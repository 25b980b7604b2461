package com.ralnoro.hadoop.ep.security;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.log4j.Logger;

/**
 * The Hadoop identity a client acts as, and what the cluster's security setup holds.
 */
public class SecurityUtil {
  private static final Logger logger = Logger.getLogger(SecurityUtil.class);

  /**
   * A class of the Sentry RecordService client, present on the classpath only where the service is
   * installed.
   */
  private static final String RECORD_SERVICE_CLASS = "com.cloudera.recordservice.mr.RecordServiceConfig";

  private SecurityUtil() {
  }

  /**
   * The identity for user: the current user when user is null, empty or the current user itself;
   * otherwise that user, impersonated by the logged-in user when Hadoop security is on.
   */
  public static UserGroupInformation getUserGroupInformation(Configuration conf, String user) throws IOException {
    UserGroupInformation current = UserGroupInformation.getCurrentUser();
    if (user == null || user.trim().isEmpty() || user.equals(current.getShortUserName())) {
      return current;
    }
    if (UserGroupInformation.isSecurityEnabled()) {
      logger.debug("Impersonating " + user + " as " + UserGroupInformation.getLoginUser().getUserName());
      return UserGroupInformation.createProxyUser(user, UserGroupInformation.getLoginUser());
    }
    return UserGroupInformation.createRemoteUser(user);
  }

  public static boolean isSentryRecordServiceInstalled() {
    try {
      Class.forName(RECORD_SERVICE_CLASS, false, SecurityUtil.class.getClassLoader());
      return true;
    } catch (ClassNotFoundException | LinkageError e) {
      return false;
    }
  }
}
