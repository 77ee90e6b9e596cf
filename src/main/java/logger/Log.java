/*
 * Static logger with the call shape of android.util.Log. The v, d, i, w, e and println methods
 * each go through write, which forwards to logcat when EnableLogCat is set. When EnableLogFile is
 * set, write also appends a timestamped line to a file under LogFolderPath. createFile runs before
 * each file write and picks the target: a new file on the first call, when the calendar day
 * changes or after destroy. Once the running character count exceeds FileSizeLimit, it renames the
 * current file to a numbered one and reopens the original name. All state is static, and only
 * createFile is synchronized.
 */
package logger;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class Log
{

    public static String LogFolderPath = Environment.getExternalStorageDirectory().getPath() + "/";
    public static String PrefixFileName = "LogCat";
    /**
     * Running character count for the current file, reset only on rotation and compared with
     * FileSizeLimit in createFile.
     */
    public static int mTotalSize = 0;
    /**
     * 1024*1024, counted in characters as given by message.length().
     */
    public static int    FileSizeLimit = 1024*1024;

    private static final String TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
    private static final String FILE_FORMAT = "yyyyMMdd-HHmmss";
    /**
     * Day-granularity stamp; a change in it forces a new file.
     */
    private static SimpleDateFormat mFileDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
    private static String   mCurrentDateTime = "";
    /**
     * Suffix counter for rotated files; it only increases, so each rotation in a process uses a
     * new number.
     */
    static int  mRotate;
    static String  mFullFilePath;
    static BufferedWriter mBufferedWriter;

    public static boolean   EnableLogCat = true;
    public static boolean   EnableLogFile = false;
    /**
     * Same values as android.util.Log's priorities, so println accepts those constants directly.
     */
    public static final int VERBOSE = 2;
    public static final int DEBUG = 3;
    public static final int INFO = 4;
    public static final int WARN = 5;
    public static final int ERROR = 6;
    public static final int ASSERT = 7;
    /**
     * Consulted only by isLoggable; write does not check these flags.
     */
    public static boolean mEnableVerbose = false;
    public static boolean mEnableDebug = true;
    public static boolean mEnableInfo = true;
    public static boolean mEnableWarn = true;
    public static boolean mEnableError = true;
    public static boolean mEnableAssert = true;

    static Log  mInstance;
    static ArrayList<String> mLogFilterNames = new ArrayList<String>();

    private static synchronized void createFile()
    {
        String date = mFileDateFormat.format(new Date());
        // On the first call or a new day, the old writer is closed and the path cleared so that a
        // fresh file name is chosen below.
        if (!mCurrentDateTime.equals(date))
        {
            if (mBufferedWriter != null)
                try {
                    mBufferedWriter.close();
                } catch (IOException e){}
            mFullFilePath = null;
            mCurrentDateTime = date;
        }

        if (mFullFilePath == null)
        {
            String fileName;
            File file = new File(LogFolderPath);
            if (!file.exists())
            {
                file.mkdirs();
            }
            // The name takes the form PrefixFileName-yyyyMMdd-HHmmss.log, stamped with the moment
            // the file is chosen.
            SimpleDateFormat df = new SimpleDateFormat(FILE_FORMAT, Locale.getDefault());
            String stamp = df.format(new Date());
            fileName = PrefixFileName + "-" + stamp + ".log";
            mFullFilePath = LogFolderPath + fileName;
        }else if (mTotalSize > FileSizeLimit){
            if (mBufferedWriter != null)
                try {
                    mBufferedWriter.close();
                } catch (IOException e){}

            mTotalSize = 0;
            String fileName = mFullFilePath.replace(".log","."+(++mRotate)+".log");
            File file = new File(mFullFilePath);
            File newFile = new File(fileName);
            if (newFile.exists()){
                newFile.delete();
            }
            file.renameTo(newFile);
            file.delete();
        }

        // A writer is opened only when the file does not exist yet; otherwise the writer from an
        // earlier call is reused.
        File file = new File(mFullFilePath);
        if (!file.exists())
        {
            try
            {
                file.createNewFile();
                mBufferedWriter = new BufferedWriter(new FileWriter(mFullFilePath, true));
            } catch (IOException e)
            {
                android.util.Log.e("Logger.Log", "createFile", e);
            }
        }
    }

    private static int write(int level, String tag, String msg, Throwable tr)
    {
        // Unknown levels skip logcat and are labelled DEBUG in the file.
        String type = " DEBUG   ";
        switch (level)
        {
        case VERBOSE:
            if (EnableLogCat)
                android.util.Log.v(tag, msg, tr);
            type = " VERBOSE ";
            break;
        case DEBUG:
            if (EnableLogCat)
                android.util.Log.d(tag, msg, tr);
            type = " DEBUG   ";
            break;
        case INFO:
            if (EnableLogCat)
                android.util.Log.i(tag, msg, tr);
            type = " INFO    ";
            break;
        case WARN:
            if (EnableLogCat)
                android.util.Log.w(tag, msg, tr);
            type = " WARN    ";
            break;
        case ERROR:
            if (EnableLogCat)
                android.util.Log.e(tag, msg, tr);
            type = " ERROR   ";
            break;
        case ASSERT:
            if (EnableLogCat)
                android.util.Log.wtf(tag, msg, tr);
            type = " ASSERT  ";
            break;
        default:
            break;
        }

        if (EnableLogFile)
        {
            createFile();
            SimpleDateFormat df = new SimpleDateFormat(TIMESTAMP_FORMAT, Locale.getDefault());
            String dateTime = df.format(new Date()) + " ";
            // A line is the timestamp, the padded level label, the tag and the message, then the
            // stack trace after " Throwable " when tr is set, ending in CRLF.
            String message = dateTime + type + tag + " " + (msg == null ? "" : (" " + msg)) + ((tr != null) ? " Throwable " + android.util.Log.getStackTraceString(tr) : "") + "\r\n";
            try
            {
                // Counted before the writer check; the next createFile compares the total with
                // FileSizeLimit.
                mTotalSize += message.length();
                // -1 means the line went to logcat (if enabled) but not to the file.
                if (mBufferedWriter == null)
                    return -1;
                mBufferedWriter.append(message);
                // Flushing every line keeps the file current at the cost of one I/O per call.
                mBufferedWriter.flush();
            } catch (IOException e)
            {
                return -1;
            }
        }
        return 0;
    }

    /**
     * Only acts when file logging is on and a writer exists.
     */
    public static void destroy()
    {
        try
        {
            if (EnableLogFile)
                if (mBufferedWriter != null)
                {
                    mBufferedWriter.flush();
                    mBufferedWriter.close();
                    // the next write starts a new file instead of appending to the closed writer
                    mFullFilePath = null;
                }
        } catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Decides solely from the per-level mEnable flags; tag is not consulted, and unknown levels
     * return false.
     */
    public static boolean isLoggable(String tag, int level)
    {
        if (level == VERBOSE && mEnableVerbose)
        {
            return true;
        } else if (level == DEBUG && mEnableDebug)
        {
            return true;
        } else if (level == INFO && mEnableInfo)
        {
            return true;
        } else if (level == WARN && mEnableWarn)
        {
            return true;
        } else if (level == ERROR && mEnableError)
        {
            return true;
        } else if (level == ASSERT && mEnableAssert)
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Each overload passes its own level to write and returns 0, or -1 when file output fails.
     */
    public static int v(String tag, String msg)
    {
        return write(VERBOSE, tag, msg, null);
    }

    public static int v(String tag, String msg, Throwable tr)
    {
        return write(VERBOSE, tag, msg, tr);
    }

    public static int d(String tag, String msg)
    {
        return write(DEBUG, tag, msg, null);
    }

    public static int d(String tag, String msg, Throwable tr)
    {
        return write(DEBUG, tag, msg, tr);
    }

    public static int i(String tag, String msg)
    {
        return write(INFO, tag, msg, null);
    }

    public static int i(String tag, String msg, Throwable tr)
    {
        return write(INFO, tag, msg, tr);
    }

    public static int w(String tag, String msg)
    {
        return write(WARN, tag, msg, null);
    }

    public static int w(String tag, String msg, Throwable tr)
    {
        return write(WARN, tag, msg, tr);
    }

    /**
     * Logs only the throwable; write leaves out the message part when msg is null.
     */
    public static int w(String tag, Throwable tr)
    {
        return write(WARN, tag, null, tr);
    }

    public static int e(String tag, String msg)
    {
        return write(ERROR, tag, msg, null);
    }

    public static int e(String tag, String msg, Throwable tr)
    {
        return write(ERROR, tag, msg, tr);
    }

    public static String getStackTraceString(Throwable tr)
    {
        return android.util.Log.getStackTraceString(tr);
    }

    /**
     * priority is passed through unchecked; values outside 2-7 skip logcat and reach the file
     * only, labelled DEBUG.
     */
    public static int println(int priority, String tag, String msg)
    {
        return write(priority, tag, msg, null);
    }
}
