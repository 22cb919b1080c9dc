/*
 * Appends timestamped lines to one file per day, named by the date as yyMMdd inside the given
 * directory. ensureLogFile must run before append to open or roll over the file, and append writes
 * nothing while no file is open. Opening, closing and writing share fileChangeLock, and a separate
 * method prunes old files by last-modified date.
 */
package com.draronex.diagnostic.fwcom.log;

import android.text.TextUtils;

import com.draronex.diagnostic.fwcom.io.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * 日志记录器
 */
public class SimpleFileLogger {
    static SimpleDateFormat TimeFormat = new SimpleDateFormat("HH:mm:ss.SSS");
    static SimpleDateFormat DateFormat = new SimpleDateFormat("yyMMdd");
    private RandomAccessFile randomAccessFile;
    private String currentFileName;
    private String logRepo;
    private Object fileChangeLock;

    public SimpleFileLogger(String logRepo){
        this.logRepo = logRepo;
        this.fileChangeLock = new Object();
    }

    /**
     * Compares today's name with the open one: a match returns true without touching the file,
     * while a new day or no open file creates and opens the file for that date.
     */
    public boolean ensureLogFile(){
        String fileName = DateFormat.format(new Date());
        if(!TextUtils.isEmpty(currentFileName)) {
            if(!currentFileName.equals(fileName)) {
                return createLogFile(fileName);
            }else{//日期一致，存在日志文件。
                return true;
            }
        }else {
            return createLogFile(fileName);
        }
    }

    public void closeLogFile(){
        synchronized (fileChangeLock) {
            try {
                if (randomAccessFile != null) {
                    randomAccessFile.close();
                    randomAccessFile = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Clearing the name makes the next ensureLogFile reopen a file instead of reporting
            // success.
            currentFileName = null;
        }
    }

    private boolean createLogFile(String fileName){
        synchronized (fileChangeLock) {
            String fullName = this.logRepo + "/" + fileName;
            // An existing file is reused; otherwise it must be created first, and failure to
            // create returns false.
            if (FileUtils.fileExists(fullName) || FileUtils.createFile(fullName)) {

                try {
                    // The previous handle is closed before the new one opens; if opening then
                    // fails, no file stays open and the old name is kept.
                    if (randomAccessFile != null) {
                        randomAccessFile.close();
                        randomAccessFile = null;
                    }
                    randomAccessFile = new RandomAccessFile(fullName, "rw");

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    return false;
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
                currentFileName = fileName;
                return true;
            }
        }
        return false;
    }

    /**
     * 删除此时间之前的文件
     */
    public synchronized void removeLogFilesBefore(int year, int month, int day){
        Calendar calendar = Calendar.getInstance();
        ArrayList<File> fileList = FileUtils.getListFiles(logRepo,null);
        for (int i = 0;i < fileList.size();i ++) {
            File file = fileList.get(i);
            calendar.setTimeInMillis(file.lastModified());
            int fileYear = calendar.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, so the month argument must be too: month 2 with day 10
            // deletes files last modified before the tenth of the third month.
            int fileMonth = calendar.get(Calendar.MONTH);
            int fileDay = calendar.get(Calendar.DAY_OF_MONTH);
            if(fileYear < year
                    || (fileYear == year && (fileMonth < month
                    || (fileMonth == month && fileDay < day)))){
                file.delete();
            }
        }
        fileList.clear();
    }

    public void append(String log){
        // Fifteen covers the fixed part of each line: the 12-character HH:mm:ss.SSS time, one
        // space and the two-character line break.
        int capacity = 15;
        if(!TextUtils.isEmpty(log)) {
            capacity += log.length();
        }
        StringBuilder sb = new StringBuilder(capacity);
        synchronized (SimpleFileLogger.TimeFormat) {
            sb.append(SimpleFileLogger.TimeFormat.format(new Date()));
        }
        sb.append(" ");
        if(!TextUtils.isEmpty(log)) {
            sb.append(log);
        }
        sb.append("\r\n");

        synchronized (fileChangeLock) {
            if (randomAccessFile != null) {
                try {
                    // Seeking to the current length before each write makes every line an append;
                    // writeBytes keeps only the low byte of each char.
                    randomAccessFile.seek(randomAccessFile.length());
                    randomAccessFile.writeBytes(sb.toString());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
