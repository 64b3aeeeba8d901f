package com.dalretra.gsc.teleporter;

import com.dalretra.gsc.teleporter.jTeleporter1.utils.InputParamsParser;

import java.io.File;

import org.apache.log4j.Appender;
import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.Logger;

public class LogConfiguration {

    private boolean _doLogToFile = true;
    private String _logDirPath;

    /**
     * Initializes log configuration.
     *
     * @param ipp
     * Command line parser.
     */
    public LogConfiguration(InputParamsParser ipp, TeleporterConfig config) {
    	// File logging stays on unless the DISABLE_FILE_LOG parameter is present. Logs go under
    	// the delivery message root.
    	_doLogToFile = !ipp.checkExistence(Params.DISABLE_FILE_LOG);
        _logDirPath = config.getDeliveryMessageRoot();
    }

    /**
     * Initializes log configuration.
     *
     * @param doLogToFile
     * Flag indicating whether to log to file or not.
     * @param logDirectoryPath
     * Absolute path to logs root directory.
     */
    public LogConfiguration(boolean doLogToFile, String logDirectoryPath) {
        _doLogToFile = doLogToFile;
        _logDirPath = logDirectoryPath;
    }

    /**
     * Assumes the default appender 'A1' is provided by log4j.properties file
     * with layout already set up; its layout is reused for a daily rolling
     * file appender writing to teleporter.log in the log directory.
     */
    public void configureLogging() {
        // When disabled, the root logger keeps only the appenders loaded from the properties file.
        if (!_doLogToFile) {
            return;
        }

        Logger rootLog = Logger.getRootLogger();
        // Requires an appender named "A1" on the root logger (normally from log4j.properties).
        // Without it, getLayout is called on null and throws outside the try below, so
        // configuration aborts.
        Appender consoleAppender = rootLog.getAppender("A1");
        Layout layout = consoleAppender.getLayout();

        String logFileName = "teleporter.log";
        File logFile = new File(_logDirPath, logFileName);

        try {
            // At each day rollover the current file is renamed with a suffix of a dot plus
            // year-month-day, such as teleporter.log.YYYY-MM-DD, and a new teleporter.log is
            // started.
            String datePattern = "'.'yyyy-MM-dd";
            DailyRollingFileAppender fileAppender = new DailyRollingFileAppender(layout, logFile.getAbsolutePath(), datePattern);
            rootLog.addAppender(fileAppender);
        }
        catch (Exception e) {
            rootLog.warn("Cannot enable logging to file", e);
        }
    }

    public static void main(String[] args) {
        boolean doLogToFile = true;
        String logFileDir = "C:\\TestLogs";

        LogConfiguration logConfig = new LogConfiguration(doLogToFile, logFileDir);
        logConfig.configureLogging();

        Logger log = Logger.getLogger(LogConfiguration.class);

        log.info("Info logging.");
        log.warn("Danger.");
        log.error("You're doomed.");
    }
}
