package com.jalsavex.izpack.process;

public class JobSchedulerJavaOptions {

    // the [java] options of factory.ini as the installer shows them for editing
    public static String readCustomJavaOptionsString(String options) {
        // Null gives an empty string, so the field never shows null.
        return options == null ? "" : options.trim();
    }
}
