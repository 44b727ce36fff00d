/*
 * Groups client start-up settings as public mutable fields, each with its default already set, and
 * nothing else: there are no methods, constructors or checks. A caller creates one instance,
 * overwrites the fields it needs, and passes the object on, so the values below are exactly what a
 * reader sees for any field left untouched.
 */
package com.galvitor.fs.jni;

public class MapRClientInitParams {

    /**
     * Null here, as with ssoTokenPath further down, leaves the setting unset; the many numeric
     * fields that default to 0 carry no such marker, so a reader cannot tell an explicit 0 from an
     * untouched one.
     */
    public String allTrace = null;
    public boolean aggregateWrites = true;
    public int dbPutBufSize = 0;
    public int dbPutThresholdMB = 0;
    public int dbPutThresholdSec = 0;
    /**
     * Taking the Millis suffix as the unit, 10000 is ten seconds and the next default, 3600000, is
     * one hour.
     */
    public int dbTableSchemaTTLMillis = 10000;
    public int dbTabletMapTTLMillis = 3600000;
    public int dbTableCacheMaxLruSizeMB = 128;
    public int dbTableCacheMaxSizeMB = 150;
    public boolean disableLocalIO = false;
    public int rpcServerSelectFuncType = 0;
    public int memPoolSize = 2560;
    public int numWriters = 8;
    public int tabletLruLimitKB = 0;
    public boolean readBuffering = true;
    public int rpcTimeoutSec = 0;
    public int connectTimeout = 0;
    public boolean useSingleMfsPort = false;
    public int slowOpsThreshold = 0;
    /**
     * The spoofed identity defaults to user and group "root" with uid and gid 0.
     */
    public String spoofedGroup = "root";
    public int spoofedGid = 0;
    public int spoofedUid = 0;
    public String spoofedUser = "root";
    public int blQueueSizeMB = 0;
    public int blFlags = 0;
    public int numThreadPoolThreads = 10;
    public int maxThreadPoolQueueSize = 10000;
    public int maxThreadPoolBatchSize = 128;
    public int highPriThreadPoolThreads = 2;
    public int dbAsyncWorkThreads = 2;
    public boolean idleFlusherEnabled = true;
    public int idleFlusherTimeout = 3;
    public boolean flushUnaligned = false;
    public boolean hardMount = true;	//default
    public int maxRAThreads = 0;
    public int javaRAThreadsPerStream = 2;
    public boolean setSeperateAuditPath = false;
    public boolean resolveUserAtServer = false;
    public boolean bailOutOnLibMismatch = true;
    public boolean bindRetries = false;
    public int uidCacheTimeoutSeconds = 1800; //30 mins
    public boolean flushInline = false;
    public boolean disableDirentCache = false;
    public int ticketRefreshInterval = 30;
    public boolean shuffleCldbBindings = true;
    public boolean disableRdmaTransport = false;
    public int bindingInactiveThreshold= 0;
    public int highMemoryThresholdPercentageToDie=0;
    public String ssoTokenPath=null;
    public boolean asyncSubscriptionCallbackEnabled = false;
    public int scanPrefetchBytes = 0;

}
