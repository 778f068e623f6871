/*
 * Reads Jetty's start.ini from the folder in the APPDATA_PATH install attribute and splits its JVM
 * options. The -Xmx, -Xms and -Xss values are kept without their prefix, and every other
 * single-dash line goes into a list in file order. read must run first; until then, or when
 * nothing is found, the getters return the caller's default and the options string is empty.
 */
package com.jalsavex.izpack.process;

import com.izforge.izpack.installer.AutomatedInstallData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

// the JVM options of the previous JOC's Jetty, from start.ini in its data folder
public class JettyJavaOptions {

    private final List<String> options = new ArrayList<String>();
    private String optionXmx = null;
    private String optionXms = null;
    private String optionXss = null;

    public void read() throws IOException {
        Object appDataPath = AutomatedInstallData.getInstance().getAttribute("APPDATA_PATH");
        if (appDataPath == null) {
            return;
        }
        File startIni = new File(appDataPath.toString(), "start.ini");
        if (!startIni.isFile()) {
            return;
        }
        BufferedReader in = new BufferedReader(new FileReader(startIni));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            // Lines such as --module=http, and blank lines, are skipped.
            if (!line.startsWith("-") || line.startsWith("--")) {
                continue;
            }
            // A repeated size option keeps its last value; -Xmx1g stores 1g.
            if (line.startsWith("-Xmx")) {
                optionXmx = line.substring(4);
            } else if (line.startsWith("-Xms")) {
                optionXms = line.substring(4);
            } else if (line.startsWith("-Xss")) {
                optionXss = line.substring(4);
            } else {
                options.add(line);
            }
        }
        in.close();
    }

    public String getOptionXmx(String defaultValue) {
        return optionXmx == null ? defaultValue : optionXmx;
    }

    public String getOptionXms(String defaultValue) {
        return optionXms == null ? defaultValue : optionXms;
    }

    public String getOptionXss(String defaultValue) {
        return optionXss == null ? defaultValue : optionXss;
    }

    public String getOptionsString() {
        StringBuilder s = new StringBuilder();
        for (String option : options) {
            // A space goes before every option but the first, e.g. -Dfile.encoding=UTF-8
            // -Duser.timezone=UTC.
            s.append(s.length() > 0 ? " " : "").append(option);
        }
        return s.toString();
    }
}
