/*
 * Singleton logger printing to Android's Log and optionally appending lines to a file. Each On*
 * method forwards to mOtherLogger when one is set; otherwise it tests its bit in mLevel and, with
 * file output on, passes a formatted line to OnWriteLogger, which opens the stream lazily.
 */
package com.zenbeno.androidcore.log;

import android.util.Log;

import com.zenbeno.androidcore.util.FileHelper;
import com.zenbeno.androidcore.util.TimeHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * 缺省日志输出
 */
public class DefalutLogger extends BaseLogger{

    private final String TAG = "appcore";

    private static DefalutLogger mLogger = new DefalutLogger();

    public static DefalutLogger getInstance(){
        return mLogger;
    }
    private DefalutLogger(){
    }

    @Override
    public void OnDebug(String msg) {
        // With a forwarding logger set, this instance's own level, tag and file settings are
        // bypassed entirely.
        if (mOtherLogger != null){
            mOtherLogger.OnDebug(msg);
            return;
        }

        // e.g. mLevel=ALL (15) & DEBUG (1) is 1, so the message passes; with mLevel=ERROR (8) the
        // result is 0 and it is dropped.
        if ((mLevel&DEBUG) == DEBUG){
            Log.d(TAG,msg);
            if (mIsLoggerOutFile){
                // Lines look like "# d ## <date> # msg"; the letter after the first '#' marks the
                // level.
                final String v_out = "# d ## " +  TimeHelper.getCurrentDate(1)+" # "+msg;
                OnWriteLogger(v_out);
            }
        }
    }

    @Override
    public void OnInfo(String msg) {
        if (mOtherLogger != null){
            mOtherLogger.OnInfo(msg);
            return;
        }

        if ((mLevel&INFO) == INFO){
            Log.i(TAG,msg);
            if (mIsLoggerOutFile){
                final String v_out = "# i ## " +  TimeHelper.getCurrentDate(1)+" # "+msg;
                OnWriteLogger(v_out);
            }
        }

    }

    @Override
    public void OnWarn(String msg) {
        if (mOtherLogger != null){
            mOtherLogger.OnWarn(msg);
            return;
        }

        if ((mLevel&WARN) == WARN){
            Log.w(TAG,msg);
            if (mIsLoggerOutFile){
                final String v_out = "# w ## " +  TimeHelper.getCurrentDate(1)+" # "+msg;
                OnWriteLogger(v_out);
            }
        }

    }

    @Override
    public void OnError(String msg) {
        if (mOtherLogger != null){
            mOtherLogger.OnError(msg);
            return;
        }

        if ((mLevel&ERROR) == ERROR){
            Log.e(TAG,msg);
            if (mIsLoggerOutFile){
                final String v_out = "# e ## " +  TimeHelper.getCurrentDate(1)+" # "+msg;
                OnWriteLogger(v_out);
            }
        }

    }

    /**
     * Opened once by initLoggerFileOut and then kept open for every later write.
     */
    private FileOutputStream mFOS;

    @Override
    public void OnWriteLogger(String msg) {
        if (!mIsLoggerOutFile) {
            return ;
        }

        // 按需初始化日志输出流
        initLoggerFileOut();
        // Null when no folder is set, the folder is missing or opening failed; the line is then
        // dropped and opening retried on the next write.
        if (mFOS == null) {
            return ;
        }

        try {
            mFOS.write((msg + "\n").getBytes("UTF-8"));
            mFOS.flush();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG,"写入日志信息失败,"+e.getMessage());
        }
    }

    private void initLoggerFileOut(){
        // 参数不符合直接略过
        if (mLoggerOutFolderPath == null) {
            return ;
        }

        // 重复初始化
        if (mFOS != null) {
            return ;
        }

        // The folder is not created here; it must already exist as a directory.
        if (!FileHelper.isExist(mLoggerOutFolderPath) || !FileHelper.isDir(mLoggerOutFolderPath)) {
            // 目录结构不存在略过
            return ;
        }

        try {
            // The name uses the date at the first write and never changes afterwards; this
            // constructor overwrites an existing file with that name.
            mFOS = new FileOutputStream(mLoggerOutFolderPath+File.separator+TimeHelper.getCurrentDate(7)+"_log");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.e(TAG,"初始化日志信息失败,"+e.getMessage());
            mFOS = null;
        }
    }
}
