/*
 * Collects crashes and reports them to a server. init must run first: it stores the context, saves
 * the previous default handler, installs this one, and resolves the version name and log
 * directory. On an uncaught exception, handleException shows a toast from a Looper thread and
 * appends the stack trace to a per-day log file. It then uploads every file in the log directory,
 * each on its own thread, and deletes a file once its post succeeds. uncaughtException then waits
 * three seconds and kills the process. reportPending lets callers resend leftover logs at other
 * times.
 */
package com.melbevex.ipioffice.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.melbevex.ipioffice.util.HttpUtil;
import com.melbevex.ipioffice.util.StringUtil;
import com.melbevex.txl.protocol.message.http.ClientExceptionInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Properties;

import org.apache.http.util.EncodingUtils;

/**
 * 这个类用将应用中的奔溃日志信息，保存到sd卡中，方便查找问题
 * 
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Captured in init before this object replaces it as the default handler.
     */
    private Thread.UncaughtExceptionHandler	defaultHandler;
    // CrashHandler实例
    private static CrashHandler			instance;

    // 程序的Context对象
    private Context						context;

    // 用来存储设备信息和异常信息
    private Properties					infos				= new Properties();

    // 日志文件目录
    public String						logDir				= "log_dir";

    /**
     * Reassigned on each sendCrashFile call and read later by that call's upload thread.
     */
    private SharedPreferences			prefs;

    /**
     * Stays null if the package lookup in initVersionName fails, and is then sent as a null client
     * version.
     */
    private String						versionName;

    /** 保证只有一个CrashHandler实例 */
    private CrashHandler() {
    }

    /** 获取CrashHandler实例 ,单例模式 */
    public static CrashHandler getInstance() {
        // Lazily created on first use; every caller receives the same instance, so init's state is
        // shared.
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    private void sendCrashFile(Context context, final File file) throws IOException {
        // Server address comes from the "dataversin" preferences, keys msg_ip and msg_port,
        // falling back to the default host string resource and port "8080".
        prefs = context.getSharedPreferences("dataversin", Context.MODE_PRIVATE);
        FileInputStream fis = new FileInputStream(file);
        // The buffer is sized from available() and filled with a single read, so the whole log
        // file is held in memory before it is wrapped in the JSON report.
        byte[] buffer = new byte[fis.available()];
        fis.read(buffer);
        // The report is built on the calling thread. Only the network post runs on the new thread.
        final String report = buildReportJson(EncodingUtils.getString(buffer, "UTF-8"));
        fis.close();
        final String host = context.getString(com.melbevex.ipioffice.R.string.msg_server_default_host);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String ip = prefs.getString("msg_ip", host);
                String port = prefs.getString("msg_port", "8080");
                if (HttpUtil.getInstance().postMessage("http://" + ip + ":" + port + "/IMServer/clientException", "message", report)) {// 发送异常信息
                    file.delete();
                }
            }
        }).start();
    }

    /***
     * 将字符串追加写入到文本文件中
     * 
     * @param filePath
     * @param content
     */
    public static void writeToFile(String filePath, String content) {
        try {
            File file = new File(filePath);
            if (!file.exists()) {
                file.createNewFile();
            }
            // Opened in append mode, so every crash on the same day adds to the same file instead
            // of replacing it.
            FileWriter fileWriter = new FileWriter(filePath, true);
            fileWriter.write(content);
            fileWriter.close();// 关闭
        } catch (IOException e) {
            Log.e("CrashHandler", "IOException:" + e);
        }
    }

    private boolean isExternalStorageMounted() {// 返回SD卡是否挂载
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * 自定义错误处理,收集错误信息 发送错误报告等操作均在此完成.
     * 
     * @param ex
     * @return 始终返回true
     */
    public boolean handleException(final Throwable ex) {
        // A null throwable is treated as handled without logging anything.
        if (ex == null)
            return true;
        // Read before the toast thread starts so the message is available inside it.
        final String msg = ex.getLocalizedMessage();
        // 使用Toast来显示异常信息
        new Thread() {
            @Override
            public void run() {
                // Toast needs a Looper on its thread. Looper.loop then blocks this thread until
                // the process is killed.
                Looper.prepare();
                Toast.makeText(context, "程序出错啦:" + msg, Toast.LENGTH_LONG).show();

                Looper.loop();
            }
        }.start();
        // 保存日志文件
        saveCrashLog(ex);

        // 发送pending状态的报告
        sendAllReports(context);
        // Every path returns true.
        return true;
    }

    /**
     * 获取客户端的版本号
     * 
     * @param context
     */
    private void initVersionName(Context context) {
        PackageManager pm = context.getPackageManager();
        PackageInfo pi;
        try {
            // Only versionName is used. If the package cannot be found, the exception is ignored
            // and versionName keeps its previous value.
            pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

    }

    /**
     * 获取Log文件目录
     * 
     * @return
     */
    private String[] getLogFiles() {
        String logPathTop = logDir + File.separator;
        File f = new File(logPathTop);
        // mkdir ensures the directory exists. listFiles returns null when the path is not a
        // directory or cannot be read, and that case maps to an empty array.
        f.mkdir();
        File[] files = f.listFiles();
        if (files == null) {
            return new String[0];
        }
        String[] paths = new String[files.length];
        for (int i = 0; i < paths.length; i++) {
            // Paths are rebuilt as logDir plus the file name, so subdirectories are included as
            // well.
            paths[i] = logPathTop + files[i].getName();
        }
        return paths;
    }

    /**
     * 创建一个文件路径 路径为 SD卡/ipi/logs，SD卡未挂载时使用应用目录
     * 
     */
    private void initLogDir(Context context) {
        // The root is external storage when it is mounted, otherwise the parent of getFilesDir,
        // which is the app's data directory. Either way "/ipi/logs" is appended.
        if (isExternalStorageMounted()) {
            // 判断SD卡是否挂载
            this.logDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        } else {
            this.logDir = context.getFilesDir().getParent();
        }
        this.logDir += File.separator + "ipi" + File.separator + "logs";

        File pathFile = new File(this.logDir);

        if (!pathFile.exists()) {
            // mkdirs also creates missing parents such as the ipi folder.
            pathFile.mkdirs();
        }
    }

    /**
     * 发送所有的日志异常信息
     * 
     * @param context
     */
    private void sendAllReports(Context context) {
        // Each file is sent independently. An IOException while reading one file is logged and the
        // loop moves on to the next.
        String[] log_files = getLogFiles();
        if (log_files != null && log_files.length > 0) {
            for (int i = 0; i < log_files.length; i++) {
                File file = new File(log_files[i]);
                try {
                    sendCrashFile(context, file);
                } catch (IOException e) {
                    Log.e("CrashHandler", "发送错误报告失败:" + e);
                }
            }
        }

    }

    /**
     * Wraps the raw log text in a ClientExceptionInfo and serializes it with Gson. The fields are
     * device string, client type 0, version name, enterprise id, encrypted mobile number, error
     * text and upload password.
     */
    public String buildReportJson(String report) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        ClientExceptionInfo clientExceptionInfo = new ClientExceptionInfo();
        // Manufacturer, model and OS release are joined with single spaces.
        clientExceptionInfo.setClientModel(Build.MANUFACTURER + " " + Build.MODEL + " " + Build.VERSION.RELEASE);
        clientExceptionInfo.setClientType(0);
        clientExceptionInfo.setClientVersion(versionName);

        try {
            // deptId is read as a long from the "config" preferences. If it is stored under
            // another type, getLong throws ClassCastException and 0 is used instead.
            clientExceptionInfo.setEntId(sharedPreferences.getLong("deptId", 0L));
        } catch (ClassCastException e) {
            clientExceptionInfo.setEntId(0L);
        }
        // The number falls back to the empty string when none is saved, and is encrypted before it
        // leaves the device.
        clientExceptionInfo.setMobile(StringUtil.encrypt("YOUR_DB_KEY",
                sharedPreferences.getString("mobile", "")));
        clientExceptionInfo.setErrorInfo(report);
        clientExceptionInfo.setPassword("YOUR_UPLOAD_PASSWORD");

        return new Gson().toJson(clientExceptionInfo);
    }

    /**
     * 保存错误信息到文件中
     * 
     * @param ex
     * @return 返回文件名称,便于将文件传送到服务器
     */
    public String saveCrashLog(Throwable ex) {
        // 获取StackTrace
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        ex.printStackTrace(printWriter);
        // After the main trace, each cause in the chain is printed in turn until getCause returns
        // null.
        Throwable cause = ex.getCause();
        while (cause != null) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }
        String result = writer.toString();
        printWriter.close();
        // infos keeps only the most recent trace under STACK_TRACE.
        infos.put("STACK_TRACE", result);
        String fileName = null;
        try {
            StringBuilder sb = new StringBuilder();
            // One file per day, named logDir/<date in yyyy-MM-dd>.log.
            sb.append(logDir + File.separator + StringUtil.formatNow("yyyy-MM-dd") + ".log");
            fileName = sb.toString();
            // writeToFile catches its own IOException, so this catch only sees other exceptions,
            // for example from building the name.
            writeToFile(fileName, result);

        } catch (Exception e) {
            Log.e("CrashHandler", "an error occured while writing report file...", e);
            fileName = null;
        }
        // Returns the log path, or null when building it threw.
        return fileName;
    }

    /**
     * 初始化
     * 
     * @param context
     */
    public void init(Context context) {
        this.context = context;
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The old handler is read before setDefaultUncaughtExceptionHandler so it is not lost.
        Thread.setDefaultUncaughtExceptionHandler(this);
        initVersionName(this.context);
        // Runs after context is set because the fallback directory comes from that context.
        initLogDir(context);

    }

    /**
     * 手动报告PendingLog
     * 
     * @param context
     */
    public void reportPending(Context context) {
        sendAllReports(context);
        return;
    }

    /**
     * 当UncaughtException发生时会转入该函数来处理
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // handleException runs first and does the logging and uploads.
        if (!handleException(ex) && defaultHandler != null) {
            // 如果用户没有处理则让系统默认的异常处理器来处理
            defaultHandler.uncaughtException(thread, ex);
        } else {
            try {
                // The 3000 ms pause gives the toast and upload threads time to run before the
                // process is killed.
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                Log.e("CrashHandler", "Error : ", e);
            }
            // 退出程序
            android.os.Process.killProcess(android.os.Process.myPid());
            // Exit code 10 is requested after killProcess.
            System.exit(10);

        }
    }
}
