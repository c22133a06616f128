/*
 * Holds settings shared by loggers (a level bit mask, an optional logger to forward to and
 * file-output options), while subclasses implement the five output methods.
 */
package com.zenbeno.androidcore.log;

/**
 * Log操作
 */
public abstract class BaseLogger {

    /**
     * Each level is a separate bit so levels combine with OR: ALL is 1|2|4|8 = 15, and DEBUG|ERROR
     * = 9 enables just those two.
     */
    public static final int DEBUG = 1;
    public static final int INFO = 2;
    public static final int WARN = 4;
    public static final int ERROR = 8;
    public static final int ALL = 15;

    /**
     * Starts at 0, so no level passes until setLoggerLevel is called.
     */
    protected int mLevel = 0;

    protected BaseLogger mOtherLogger;

    protected String mLoggerOutFolderPath;
    protected boolean mIsLoggerOutFile;

    /**
     * 添加其他日志管理器
     *
     * @param logger Logger
     */
    public void setLogger(BaseLogger logger){
        mOtherLogger = logger;
    }

    /**
     * 设置允许输出的类型
     *
     * @param level Level
     */
    public void setLoggerLevel(int level){
        this.mLevel = level;
    }

    /**
     * 设置日志输出路径
     *
     * @param folderPath 文件输出路径
     */
    public void setOutLoggerFileFolderPath(String folderPath){
        this.mLoggerOutFolderPath = folderPath;
    }

    /**
     * 是否输出日志到文件
     *
     * @param isOutLogger 是否输出日志
     */
    public void setIsOutLogger(boolean isOutLogger){
        this.mIsLoggerOutFile = isOutLogger;
    }

    public abstract void OnDebug(String msg);

    public abstract void OnInfo(String msg);

    public abstract void OnWarn(String msg);

    public abstract void OnError(String msg);

    public abstract void OnWriteLogger(String msg);
}
