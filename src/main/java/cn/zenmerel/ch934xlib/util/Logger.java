package cn.zenmerel.ch934xlib.util;

import android.util.Log;

import cn.zenmerel.ch934xlib.CH934XManager;

/**
 * 功能描述:日志输出
 */
public class Logger {
    //功能描述:调试信息输出
    public static void log(String msg) {
        // Debug lines appear only in CH934XManager debug mode; warn always logs.
        if (CH934XManager.isDebugMode())
            Log.d("USBLOG", msg);
    }

    public static void info(String msg) {
        log(msg);
    }

    public static void warn(String msg) {
        Log.e("NoEnoughBuffer", msg);
    }
}
