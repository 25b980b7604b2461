package com.ralnoro.spark.ep;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fluent holder for Livy settings. Defaults: kind "spark", 1g driver and executor memory, one core
 * each, one executor, and the name "SAS/EP Livy".
 */
public class LivyParameters
{
    private String  kind = "spark";
    private String  proxyUser;
    /**
     * Getters return the live lists, and the set methods store the caller's list itself. After
     * setJars(list), addToJars() therefore changes the caller's list as well.
     */
    private List<String>  jars = new ArrayList<String>();
    private List<String>  pyFiles = new ArrayList<String>();
    private List<String>  files = new ArrayList<String>();
    private String  driverMemory = "1g";
    private int  driverCores = 1;
    private String  executorMemory = "1g";
    private int  executorCores = 1;
    private int  numExecutors = 1;
    private List<String>  archives = new ArrayList<String>();
    private String  queue;
    private String  name = "SAS/EP Livy";
    private Map<String,String>  sparkProperties = new HashMap<String, String>();
    /**
     * Stays 0 unless setSessionTimeout() is called.
     */
    private int  sessionTimeout;
    private String  applicationFile;
    private String  applicationClassName;
    private List<String>  applicationArguments = new ArrayList<String>();
    
    /**
     * Constructor
     */
    public LivyParameters() 
    { 
        
    }
    
    /**
     * @return the kind
     */
    public String getKind() { return kind; }
    /**
     * @param kind the kind to set
     */
    public LivyParameters setKind(String kind) { this.kind = kind; return this; }

    /**
     * @return the proxyUser
     */
    public String getProxyUser() { return proxyUser; }
    /**
     * @param proxyUser the proxyUser to set
     */
    public LivyParameters setProxyUser(String proxyUser) { this.proxyUser = proxyUser; return this; }
    
    /**
     * @return the jars
     */
    public List<String> getJars() { return jars; }
    /**
     * @param jars the jars to set
     */
    public LivyParameters setJars(List<String> jars) { this.jars = jars; return this; }
    /**
     * @param jarFile - add jar filename to APP parameter
     */
    public LivyParameters addToJars(String jarFile) { jars.add(jarFile); return this; }
    /**
     * @param jarList - jar filenames to add
     */
    public LivyParameters addToJars(List<String> jarList) { jars.addAll(jarList); return this; }

    /**
     * @return the pyFiles
     */
    public List<String> getPyFiles() { return pyFiles; }
    /**
     * @param pyFiles the pyFiles to set
     */
    public LivyParameters setPyFiles(List<String> pyFiles) { this.pyFiles = pyFiles; return this; }
    /**
     * Appends one Python file to the current list.
     */
    public LivyParameters addToPyFile(String pyFile) { pyFiles.add(pyFile); return this; }
    
    /**
     * @return the files
     */
    public List<String> getFiles() { return files; }
    /**
     * @param files the files to set
     */
    public LivyParameters setFiles(List<String> files) { this.files = files; return this; }
    /**
     * @param fileList - filenames to add
     */
    public LivyParameters addToFiles(List<String> fileList) { files.addAll(fileList); return this; }
    /**
     * Appends one file to the current list.
     */
    public LivyParameters addToFiles(String fileName) { files.add(fileName); return this; }

    /**
     * @return the driverMemory
     */
    public String getDriverMemory() { return driverMemory; }
    /**
     * @param driverMemory the driverMemory to set
     */
    public LivyParameters setDriverMemory(String driverMemory) { this.driverMemory = driverMemory; return this; }

    /**
     * @return the driverCores
     */
    public int getDriverCores() { return driverCores; }
    /**
     * @param driverCores the driverCores to set
     */
    public LivyParameters setDriverCores(int driverCores) { this.driverCores = driverCores; return this; }

    /**
     * @return the executorMemory
     */
    public String getExecutorMemory() { return executorMemory; }
    /**
     * @param executorMemory the executorMemory to set
     */
    public LivyParameters setExecutorMemory(String executorMemory) { this.executorMemory = executorMemory; return this; }

    /**
     * @return the executorCores
     */
    public int getExecutorCores() { return executorCores; }
    /**
     * @param executorCores the executorCores to set
     */
    public LivyParameters setExecutorCores(int executorCores) { this.executorCores = executorCores; return this; }

    /**
     * @return the numExecutors
     */
    public int getNumExecutors() { return numExecutors; }
    /**
     * @param numExecutors the numExecutors to set
     */
    public LivyParameters setNumExecutors(int numExecutors) { this.numExecutors = numExecutors; return this; }

    /**
     * @return the archives
     */
    public List<String> getArchives() { return archives; }
    /**
     * @param archives the archives to set
     */
    public LivyParameters setArchives(List<String> archives) { this.archives = archives; return this; }
    /**
     * Appends one archive; the existing list is kept, not replaced.
     */
    public LivyParameters setArchive(String name) { this.archives.add(name); return this; }

    /**
     * @return the queue
     */
    public String getQueue() { return queue; }
    /**
     * @param queue the queue to set
     */
    public LivyParameters setQueue(String queue) { this.queue = queue; return this;}

    /**
     * @return the name
     */
    public String getName() { return name; }
    /**
     * @param name the name to set
     */
    public LivyParameters setName(String name) { this.name = name; return this; }

    /**
     * @return the sparkProperties
     */
    public Map<String, String> getSparkProperties() { return sparkProperties; }
    /**
     * Returns null when the key was never set, including when an earlier set was skipped for an
     * empty value.
     */
    public String getSparkProperty(String key) { return sparkProperties.get(key); }
    /**
     * @param sparkProperties the sparkProperties to set
     */
    public LivyParameters setSparkProperties(Map<String, String> sparkProperties) { this.sparkProperties = sparkProperties; return this; }
    /**
     * Set a spark property; null or empty values are ignored
     * @param key
     * @param value
     */
    public LivyParameters setSparkProperty(String key, String value) { if( value != null ) { if(value.length() > 0) sparkProperties.put(key, value); } return this; }

    /**
     * @return the sessionTimeout
     */
    public int getSessionTimeout() { return sessionTimeout; }
    
    /**
     * @param timeout the sessionTimeout to set
     */
    public LivyParameters setSessionTimeout(int timeout) { this.sessionTimeout = timeout; return this; }
    /**
     * @return the applicationFile
     */
    public String getApplicationFile() { return applicationFile; }
    /**
     * @param applicationFile the applicationFile to set
     */
    public LivyParameters setApplicationFile(String applicationFile) { this.applicationFile = applicationFile; return this; }

    /**
     * @return the applicationClassName
     */
    public String getApplicationClassName() { return applicationClassName; }
    /**
     * @param applicationClassName the applicationClassName to set
     */
    public LivyParameters setApplicationClassName(String applicationClassName) { this.applicationClassName = applicationClassName; return this; }
    /**
     * @return the applicationArguments
     */
    public List<String> getApplicationArguments() { return applicationArguments; }
    /**
     * @param arguments the arguments to set
     */
    public LivyParameters setApplicationArguments(List<String> arguments) { this.applicationArguments = arguments; return this; }
    /**
     * Appends to the current argument list; order is kept, and duplicates are not removed.
     */
    public LivyParameters addToApplicationArgument(List<String> argList) { applicationArguments.addAll(argList); return this; }
    public LivyParameters addToApplicationArgument(String arg) { applicationArguments.add(arg); return this; }
}
