/*
 * Finds an earlier installation under the installer's install path and copies what it recorded
 * into the installer data, so the current run can update or reinstall with the same settings. run
 * reads the mode from the installMode variable and locates the installation, either in a given
 * subdirectory or by checking the install path and then scanning its subdirectories for
 * installation-information files. It then deserializes the stored pack list and variables and,
 * depending on the mode, reads the environment script, scheduler.xml, factory.ini, sos.ini and the
 * hibernate files to prefill variables and choose packs. The mode flags, previousVars,
 * previousPacks and numOfPrevInstallations are set by run and read by the helpers, so run must be
 * called first. previousPacks and notFatalErrors only grow, so each run adds to what earlier runs
 * on the same instance left.
 */
package com.jalsavex.izpack.util;

import com.izforge.izpack.Pack;
import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.installer.InstallerBase;
import com.izforge.izpack.util.OsVersion;
import com.jalsavex.izpack.process.ConfigureEnvVars;
import com.jalsavex.izpack.process.JettyJavaOptions;
import com.jalsavex.izpack.process.JobSchedulerJavaOptions;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.ini4j.InvalidFileFormatException;
import org.ini4j.Profile;
import org.ini4j.Wini;
import org.xml.sax.SAXException;

/**
 * Holds per-run state in instance fields; the helpers rely on run having set the mode flags,
 * installInformationName and binaryPath before they are called.
 */
public class LookForPreviousInstallation {

    /**
     * Variables deserialized from the last installation-information file read; every
     * readPreviousInstallation call replaces it, including the calls made while scanning
     * subdirectories.
     */
    private Properties previousVars = null;
    /**
     * Default installer variables loaded from the /vars resource; setCurrentVars takes over a
     * previous value only for names that also appear here.
     */
    private Properties defaultVars = null;

    /**
     * Variable names setCurrentVars never copies from the previous installation, even when they
     * exist in both the defaults and the previous variables.
     */
    private final String[] exceptVars = new String[] { "installInformationName", "numOfPrevInstallations", "installMode", "os", "shortcutFolder",
            "XInfoPanel.font", "InstallerFrame.logfilePath", "databaseCreate", "prevJdbcConnectionUrl", "dbConnectionError", "installError", "licence",
            "licenceOptions", "renameInstallInformationError", "ShowCreateDirectoryMessage", "ShowExistsDirectoryWarning", "pathIntro",
            "autoScriptName", "registerUninstaller", "withJetty", "bit", "logDir", "logPathDefault", "withJettyInstall" };
    /**
     * Pack names from every information file read, appended and never cleared, so a subdirectory
     * scan can add names from several installations before the chosen one is read.
     */
    private final ArrayList<String> previousPacks = new ArrayList<String>();
    /**
     * Messages of recoverable errors; run publishes the list as the notFatalErrors attribute in
     * its finally block.
     */
    private final ArrayList<String> notFatalErrors = new ArrayList<String>();
    /**
     * Path relative to a candidate directory, taken from BIN_PATH; when non-empty, a directory
     * only counts as an installation if this path is a regular file inside it.
     */
    private String binaryPath = null;
    /**
     * Name of the product-specific information file; run falls back to the generic
     * .installationinformation name when the variable is unset.
     */
    private String installInformationName = null;
    /**
     * The mode flags are set by run from installMode: the first five by equality, webapp, joc and
     * universal agent by containment, so one value can switch on several of the last three.
     */
    private boolean installMode = false;
    private boolean updateMode = false;
    private boolean joeMode = false;
    private boolean dashboardMode = false;
    private boolean agentMode = false;
    private boolean webappMode = false;
    private boolean jocMode = false;
    private boolean universalAgentMode = false;
    /**
     * Number of installations found: 1 for an explicit subdirectory or a hit on the install path
     * itself, otherwise the number of accepted subdirectories.
     */
    private int numOfPrevInstallations = 0;

    // accepts sub directories that contain installation information and, if configured, the binary
    FileFilter installDirFilter = new FileFilter() {

        // Accepts a directory when it has installation information and, if binaryPath is set, the
        // binary; it reads the fields set by run, so it is only meaningful after run has started.
        @Override
        public boolean accept(File dir) {
            if (!dir.isDirectory()) {
                return false;
            }
            File installInformation = new File(dir, ".installationinformation");
            File jsinstallInformation = new File(dir, installInformationName);
            File agentInstallInformation = new File(dir, ".jobscheduleragentinstallinformation");
            // Because && binds tighter than ||, in update mode any directory without the agent
            // information file passes this test even with no information file at all; otherwise
            // one of the two files must be a readable regular file.
            boolean installInformationExists = updateMode && !agentInstallInformation.exists() || jsinstallInformation.canRead() && jsinstallInformation
                    .isFile() || installInformation.canRead() && installInformation.isFile();
            // Defaults to true so an unset or empty BIN_PATH skips the binary check.
            boolean binaryExists = true;
            if (binaryPath != null && binaryPath.length() > 0) {
                File schedulerBinary = new File(dir, binaryPath);
                binaryExists = schedulerBinary.exists() && schedulerBinary.isFile();
            }
            return installInformationExists && binaryExists;
        }
    };

    /**
     * Searches for the installation itself instead of using a fixed subdirectory.
     */
    public boolean run(AutomatedInstallData idata) throws Exception {
        return run(idata, null);
    }

    /**
     * Returns false when update mode finds nothing, or on an error outside update mode; in update
     * mode errors are rethrown. It also returns true early when update mode finds several
     * installations, without reading any of them.
     */
    public boolean run(AutomatedInstallData idata, String subDir) throws Exception {

        installInformationName = idata.getVariable("installInformationName");

        if (installInformationName == null) {
            installInformationName = ".installationinformation";
        }

        binaryPath = idata.getVariable("BIN_PATH");
        if (binaryPath != null) {
            // A BIN_PATH written with slashes works on every platform, e.g. bin/tool becomes
            // bin\tool on Windows.
            binaryPath = binaryPath.replace('/', File.separatorChar);
        }

        if (idata.getVariable("installMode") != null) {
            installMode = idata.getVariable("installMode").equals("install");
            updateMode = idata.getVariable("installMode").equals("update");
            agentMode = idata.getVariable("installMode").equals("agent");
            joeMode = idata.getVariable("installMode").equals("joe");
            dashboardMode = idata.getVariable("installMode").equals("dashboard");
            webappMode = idata.getVariable("installMode").contains("webapp");
            jocMode = idata.getVariable("installMode").contains("joc");
            universalAgentMode = idata.getVariable("installMode").contains("universalagent");
        }

        // Starts false so that a failed or empty search leaves the attribute false; it becomes
        // true only after the information file has been read.
        idata.setAttribute("installInformationExist", false);

        try {

            File installDir = new File(idata.getInstallPath());
            // An explicit subdirectory skips the search and is treated as exactly one
            // installation.
            if ( subDir != null ) {
                
                installDir = new File(installDir, subDir);
                numOfPrevInstallations = 1;
                
            } else {

                // Yields the newest candidate, or null; its name is kept in subDir for the
                // application-data fallback below.
                installDir = lookingForLastPreviousInstallation(installDir, idata);
                if (installDir != null) {
                   subDir = installDir.getName();
                }

                // With several candidates in update mode nothing is read yet; the candidates are
                // in the foundInstallations attribute.
                if (numOfPrevInstallations > 1 && updateMode) {
                    return true;
                }
            }

            // Tries the product-specific file, then the generic one, filling previousVars and
            // previousPacks.
            if (installDir != null && readPreviousInstallation(installDir)) {
                // Previous values are only taken over when the defaults loaded, because
                // setCurrentVars filters by them.
                if (readDefaultVars()) {
                    setCurrentVars(idata.getVariables());
                }
                idata.setAttribute("installInformationExist", true);

                File appDataDir = new File(previousVars.getProperty("APPDATA_PATH"));
                // When the recorded application-data directory is gone, a sibling named like the
                // installation directory is tried, e.g. recorded /data/old with subDir v2 gives
                // /data/v2 if that exists.
                if ( !appDataDir.exists() && subDir != null ) {
                    File renamedAppDataDir = new File(appDataDir.getParentFile(), subDir);
                    if ( renamedAppDataDir.exists() ) {
                        appDataDir = renamedAppDataDir;
                    }
                }
                idata.setAttribute("APPDATA_PATH", appDataDir.getAbsolutePath());

                // Update mode reads the configuration files and chooses packs, agent mode reads
                // IDs and ports, any other mode only preselects the previous packs.
                if (updateMode) {
                    updateInstallData(installDir, appDataDir, idata);
                    updateSelectedPacks(installDir, appDataDir, idata);
                } else if (agentMode) {
                    agentInstallData(installDir, appDataDir, idata);
                } else {
                    setPreselectedPacks(installDir, idata);
                }

                // Called in every mode but only acts in install mode.
                jsInstallData(installDir, appDataDir, idata);

            } else if (installDir != null && updateMode) {
               // The directory was found but its information file could not be read, so the
               // installation directory also serves as application-data directory and its parent
               // becomes UserPathPanelVariable.
               idata.setAttribute("APPDATA_PATH", installDir.getAbsolutePath());
               idata.setVariable("UserPathPanelVariable", installDir.getParent());
               updateSelectedPacks(installDir, installDir, idata);
            } else if (installDir == null && updateMode) {
                return false;
            } else if (installDir == null && universalAgentMode) {
                universalAgentInstallData(installDir, idata);
            }

            // These run whenever no exception or early return intervened, and also when installDir
            // is null.
            jocInstallData(idata);
            setDbmsDefault(idata);
            setJDBCLicenseRequired(installDir, idata);

        } catch (Exception e) {
            // The message is kept even outside update mode, where the error is otherwise swallowed
            // and run returns false.
            notFatalErrors.add(e.getMessage());
            if (updateMode) {
                throw e;
            }
            return false;
        } finally {
            // Runs on early returns too, so the attribute is always set; outside update mode each
            // collected message is also printed.
            idata.setAttribute("notFatalErrors", notFatalErrors);
            if (!updateMode) {
                for (String notFatalError : notFatalErrors) {
                    System.out.println(notFatalError);
                }
            }
        }
        return true;
    }

    /**
     * Reads the scheduler ID and cluster options of an installation. It first asks
     * ConfigureEnvVars to parse the environment-variables script; if that script is missing or the
     * parser throws a RuntimeException, it scans a script with a regular expression instead. Only
     * the regular-expression path fails when no ID is found.
     */
    private Map<String, String> getSchedulerIdAndClusterOptions(File installDir) throws IOException, InterruptedException, RuntimeException {

        String envscript = "bin/jobscheduler_environment_variables.sh";
        if (OsVersion.IS_WINDOWS) {
            envscript = "bin\\jobscheduler_environment_variables.cmd";
        }

        boolean findOut = false;
        File envFile = new File(installDir, envscript);
        Map<String, String> schedulerEnv = new HashMap<String, String>();
        // Both keys start empty so a missing cluster option line yields an empty string instead of
        // null.
        schedulerEnv.put("schedulerId", "");
        schedulerEnv.put("clusterOptions", "");

        if (envFile.exists()) {
            try {
                schedulerEnv = new ConfigureEnvVars().getSchedulerIdAndClusterOptions(envFile);
                findOut = true;
            } catch (RuntimeException e) {
            }
        } else {
            // Without the environment script the main start script is scanned instead, e.g.
            // bin/jobscheduler_environment_variables.sh becomes bin/jobscheduler.sh.
            envscript = envscript.replace("_environment_variables", "");
            envFile = new File(installDir, envscript);
        }

        if (!findOut) {
            BufferedReader in = new BufferedReader(new FileReader(envFile));
            String str = "";
            String val = "";
            // Matches both shell and Windows syntax: SCHEDULER_ID="abc" and set "SCHEDULER_ID=abc"
            // both give group 2 with one quote at an end, which the next steps strip to abc; a
            // later matching line replaces an earlier one.
            Pattern p = Pattern.compile("^(?:set[\\p{Blank}]+[\"]?)?(SCHEDULER_ID|SCHEDULER_CLUSTER_OPTIONS)=(.*)");
            Matcher m = null;
            while ((str = in.readLine()) != null) {
                str = str.trim();
                m = p.matcher(str);
                if (m.find()) {
                    val = m.group(2).replaceFirst("^\"", "").replaceFirst("\"$", "");
                    if (m.group(1).equals("SCHEDULER_ID")) {
                        schedulerEnv.put("schedulerId", val);
                    } else if (m.group(1).equals("SCHEDULER_CLUSTER_OPTIONS")) {
                        schedulerEnv.put("clusterOptions", val);
                    }
                }
            }
            in.close();

            // Only checks the fallback result; a value returned by ConfigureEnvVars is used as it
            // is.
            if (schedulerEnv.get("schedulerId").length() == 0) {
                throw new RuntimeException(String.format("JobScheduler ID could not be read in %1$s.", envFile.getAbsolutePath()));
            }
        }

        return schedulerEnv;

    }

    /**
     * Decides which earlier installation to use. The install path itself is checked first; only if
     * it is not one are its immediate subdirectories scanned with installDirFilter, then each is
     * confirmed by its information file. Returns the chosen directory or null, and records the
     * count in numOfPrevInstallations, the numOfPrevInstallations variable and the
     * foundInstallations attribute.
     */
    private File lookingForLastPreviousInstallation(File installDir, AutomatedInstallData idata) throws Exception {

        long lastModified = 0;
        File lastSubDir = null;
        File installInformation = null;
        File jsinstallInformation = null;
        File[] subDirs = {};
        List<File> subDirsList = new ArrayList<File>();

        numOfPrevInstallations = 0;
        idata.setVariable("numOfPrevInstallations", "0");

        try {
            if (installDir.exists() && installDir.isDirectory()) {
                // Always true here, since the count was reset just above.
                if (numOfPrevInstallations == 0) {
                    installInformation = new File(installDir, ".installationinformation");
                    jsinstallInformation = new File(installDir, installInformationName);
                    File agentInstallInformation = new File(installDir, ".jobscheduleragentinstallinformation");
                    // Same precedence as in installDirFilter: in update mode a missing agent
                    // information file makes both flags true.
                    boolean jsInstallInformationExists = updateMode && !agentInstallInformation.exists() || jsinstallInformation.canRead() && jsinstallInformation
                            .isFile();
                    boolean installInformationExists = updateMode && !agentInstallInformation.exists() || installInformation.canRead() &&
                            installInformation.isFile();
                    boolean binaryExists = true;
                    boolean prevInstallOK = false;
                    if (binaryPath != null && binaryPath.length() > 0) {
                        File schedulerBinary = new File(installDir, binaryPath);
                        binaryExists = schedulerBinary.exists() && schedulerBinary.isFile();
                    }
                    if (jsInstallInformationExists && binaryExists) {
                        prevInstallOK = true;
                    } else if (installInformationExists && binaryExists && readPreviousInstallation(installDir, ".installationinformation") &&
                            previousVars.containsKey("installInformationName") && previousVars.getProperty("installInformationName").equals(installInformationName)) {
                        prevInstallOK = true;
                    }
                    if (prevInstallOK) {
                        lastSubDir = installDir;
                        numOfPrevInstallations = 1;
                        // For the other modes the install path moves up one level and the
                        // directory name becomes subDir, e.g. /opt/app/v1 gives install path
                        // /opt/app and subDir v1.
                        if (!joeMode && !dashboardMode && !webappMode && !jocMode && !universalAgentMode) {
                            idata.setInstallPath(installDir.getParent());
                            idata.setVariable("subDir", installDir.getName());
                        }
                        idata.setVariable("numOfPrevInstallations", "1");
                        subDirsList.add(installDir);
                        idata.setAttribute("foundInstallations", subDirsList);
                    }
                }
                if (numOfPrevInstallations == 0) {
                    subDirs = installDir.listFiles(installDirFilter);
                    for (File subDir : subDirs) {
                        jsinstallInformation = new File(subDir, installInformationName);
                        // A directory the filter accepted is dropped here unless it has the
                        // product file or a generic file naming this product, so in update mode
                        // only directories with real information files are counted.
                        if (jsinstallInformation.exists()) {
                            System.out.println(jsinstallInformation.getAbsolutePath() + " found.");
                            subDirsList.add(subDir);
                        } else if (readPreviousInstallation(subDir, ".installationinformation") && previousVars.containsKey("installInformationName") &&
                                previousVars.getProperty("installInformationName").equals(installInformationName)) {
                            subDirsList.add(subDir);
                        }
                    }
                    numOfPrevInstallations = subDirsList.size();
                    idata.setAttribute("foundInstallations", subDirsList);
                    idata.setVariable("numOfPrevInstallations", numOfPrevInstallations + "");
                    // subDir is only set when exactly one candidate was found and the mode is none
                    // of joe, dashboard, universal agent and joc.
                    if (!joeMode && !dashboardMode && !universalAgentMode && !jocMode) {
                        if (numOfPrevInstallations == 1) {
                            idata.setVariable("subDir", subDirsList.get(0).getName());
                        }
                    }
                    // Update mode takes the first candidate in listing order; other modes keep the
                    // one whose product file, or else generic file, was modified last. With files
                    // at times 100 and 200 the second wins; as the comparison is strict, a tie
                    // keeps the earlier one.
                    for (File subDir : subDirsList) {
                        if (updateMode) {
                            lastSubDir = subDir;
                            break;
                        }
                        installInformation = new File(subDir, ".installationinformation");
                        jsinstallInformation = new File(subDir, installInformationName);
                        if (jsinstallInformation.exists()) {
                            if (lastModified < jsinstallInformation.lastModified()) {
                                lastModified = jsinstallInformation.lastModified();
                                lastSubDir = subDir;
                            }
                        } else {
                            if (installInformation.exists()) {
                                if (lastModified < installInformation.lastModified()) {
                                    lastModified = installInformation.lastModified();
                                    lastSubDir = subDir;
                                }
                            }
                        }
                    }
                }
            }
            System.out.println("numOfPrevInstallations=" + idata.getVariable("numOfPrevInstallations"));

        } catch (Exception e) {
            // Outside update mode the error is only recorded and whatever was chosen before it is
            // returned.
            notFatalErrors.add(e.getMessage());
            if (updateMode) {
                throw e;
            }
        }
        return lastSubDir;
    }

    /**
     * Prefers the product-specific information file and only falls back to the generic name when
     * that one cannot be read.
     */
    private boolean readPreviousInstallation(File installDir) {
        boolean ok = true;
        ok = readPreviousInstallation(installDir, installInformationName);
        if (!ok) {
            ok = readPreviousInstallation(installDir, ".installationinformation");
        }
        return ok;
    }

    /**
     * Reads one information file holding two serialized objects in this order: the list of
     * installed packs, then the variables as Properties; the read order must match how the file
     * was written. Returns false when the file is absent or any step fails, recording the error
     * message.
     */
    private boolean readPreviousInstallation(File installDir, String filename) {

        File installationinfo = new File(installDir, filename);
        try {
            if (installationinfo.exists() && installationinfo.isFile()) {
                System.out.println(installationinfo.getAbsolutePath() + " found.");

                FileInputStream fin = new FileInputStream(installationinfo);
                ObjectInputStream oin = new ObjectInputStream(fin);
                List<Pack> prevPacks = (List<Pack>) oin.readObject();
                previousVars = (Properties) oin.readObject();
                oin.close();
                fin.close();
                for (Pack prevPack : prevPacks) {
                    previousPacks.add(prevPack.name);
                }

                String[] serviceVars = new String[] { "serviceId", "serviceHost", "servicePort", "serviceAllowedHost" };
                for (String serviceVar : serviceVars) {
                    // Maps older variable names to the current ones, e.g. servicePort to
                    // schedulerPort, without overwriting a value already stored under the new
                    // name.
                    String schedulerVar = serviceVar.replaceFirst("service", "scheduler");
                    if (previousVars.containsKey(serviceVar) && !previousVars.containsKey(schedulerVar)) {
                        previousVars.setProperty(schedulerVar, previousVars.getProperty(serviceVar));
                    }
                }
                return true;
            } else {
                System.out.println(installationinfo.getAbsolutePath() + " not found.");
            }
        } catch (Exception e) {
            notFatalErrors.add(e.getMessage());
        }

        return false;
    }

    /**
     * Sets each given variable that exists both in the defaults and in the previous installation,
     * and is not in exceptVars, to its previous value; databaseCreate is in exceptVars and is
     * instead forced to on whenever it is present.
     */
    private void setCurrentVars(Properties varList) throws Exception {
        String varName = null;
        List<String> exVars = Arrays.asList(exceptVars);
        Enumeration<String> varNames = (Enumeration<String>) varList.propertyNames();
        while (varNames.hasMoreElements()) {
            varName = varNames.nextElement();
            if (defaultVars.containsKey(varName) && previousVars.containsKey(varName) && !exVars.contains(varName)) {
                varList.setProperty(varName, previousVars.getProperty(varName));
            }
            if (varName.equals("databaseCreate")) {
                varList.setProperty(varName, "on");
            }
        }
    }

    /**
     * Loads the default variables as a serialized Properties object from the /vars classpath
     * resource. Returns false on failure outside update mode; in update mode the error is
     * rethrown.
     */
    private boolean readDefaultVars() throws Exception {
        try {
            InputStream in = InstallerBase.class.getResourceAsStream("/vars");
            if (null == in) {
                throw new IOException("Resource /vars not found.");
            }
            ObjectInputStream objIn = new ObjectInputStream(in);
            defaultVars = (Properties) objIn.readObject();
            objIn.close();
            in.close();
        } catch (Exception e) {
            notFatalErrors.add(e.getMessage());
            if (updateMode) {
                throw e;
            }
            return false;
        }
        return true;
    }

    /**
     * Reads the main and the reporting hibernate configuration through DbConnectionValidator,
     * passing the prefix reporting. for the second file; errors from either file are ignored.
     */
    private void readHibernate(File configDir, AutomatedInstallData idata) {
        DbConnectionValidator c = new DbConnectionValidator();
        File hibernateFile = new File(configDir, "hibernate.cfg.xml");
        File reportingHibernateFile = new File(configDir, "reporting.hibernate.cfg.xml");
        try {
            if (hibernateFile.exists()) {
                c.readHibernateFile(idata, hibernateFile, "");
            }
            if (reportingHibernateFile.exists()) {
                c.readHibernateFile(idata, reportingHibernateFile, "reporting.");
            }
        } catch (Exception e) {
        }
    }

    /**
     * Copies mail, Java option and database settings from factory.ini into installer variables,
     * using the smtp, java and spooler sections. The spooler db entry is split into user,
     * password, host, port, schema, driver and connection URL by getDbOption and regular
     * expressions.
     */
    private void readFactoryIni(File factoryIni, AutomatedInstallData idata) throws InvalidFileFormatException, IOException {
        Wini ini = new Wini();
        ini.load(factoryIni);

        Profile.Section section = ini.get("smtp");
        if (section != null) {
            idata.setVariable("smtpAccount", nullAsEmpty(section.get("mail.smtp.user")));
            idata.setVariable("smtpPass", nullAsEmpty(section.get("mail.smtp.password")));
            idata.setVariable("mailPort", nullAsEmpty(section.get("mail.smtp.port")));
        }

        section = ini.get("java");
        if (section != null) {
            idata.setVariable("jsJavaOptions", JobSchedulerJavaOptions.readCustomJavaOptionsString(section.get("options")));
        }

        section = ini.get("spooler");
        String db = nullAsEmpty(section.get("db")) + " ";

        idata.setVariable("mailOnError", nullAsEmpty(section.get("mail_on_error")));
        idata.setVariable("mailOnWarning", nullAsEmpty(section.get("mail_on_warning")));
        idata.setVariable("mailOnSuccess", nullAsEmpty(section.get("mail_on_success")));
        idata.setVariable("mailFrom", nullAsEmpty(section.get("log_mail_from")));
        idata.setVariable("mailTo", nullAsEmpty(section.get("log_mail_to")));
        idata.setVariable("mailCc", nullAsEmpty(section.get("log_mail_cc")));
        idata.setVariable("mailBcc", nullAsEmpty(section.get("log_mail_bcc")));
        idata.setVariable("mailServer", nullAsEmpty(section.get("smtp")));

        idata.setVariable("databaseConnectionClass", nullAsEmpty(section.get("db_class")));
        // getDbms turns the class name into a short name, e.g. SOSMySQLConnection gives mysql.
        idata.setVariable("databaseDbms", getDbms(section.get("db_class")));
        idata.setVariable("databaseCreate", "on");
        idata.setVariable("databaseUser", getDbOption(db, "user"));
        idata.setVariable("databasePassword", getDbOption(db, "password"));

        System.out.println("JobScheduler Db class = " + idata.getVariable("databaseDbms"));
        System.out.println("JobScheduler Db user = " + idata.getVariable("databaseUser"));

        Matcher m = null;
        if (idata.getVariable("databaseDbms").equals("mssql")) {
            m = Pattern.compile(".*://([^:]+)(:\\d+)*.*;databaseName=([^\\p{Blank};]+).*", Pattern.CASE_INSENSITIVE).matcher(db);
        } else {
            m = Pattern.compile(".*:(?://|@//|//@|@|Tds:)([^:]+)(:\\d+)?(?:/|:)([^\\p{Blank}:;]+)?.*", Pattern.CASE_INSENSITIVE).matcher(db);
        }
        if (m != null && m.find()) {

            idata.setVariable("databaseHost", nullAsEmpty(m.group(1)));
            // The port group still carries its colon, so :3306 becomes 3306; a URL without a port
            // gives an empty port.
            if (m.group(2) == null) {
                idata.setVariable("databasePort", "");
            } else {
                idata.setVariable("databasePort", m.group(2).replace(":", ""));
            }
            idata.setVariable("databaseSchema", nullAsEmpty(m.group(3)));

        }

        // The greedy prefix makes this the last blank-preceded token starting with jdbc:, in any
        // letter case.
        m = Pattern.compile(".*[\\p{Blank}]+(jdbc:[^\\p{Blank}]+).*", Pattern.CASE_INSENSITIVE).matcher(db);
        if (m != null && m.find()) {
            idata.setVariable("jdbcConnectionUrl", m.group(1));
            System.out.println("JobScheduler Db jdbcURL = " + idata.getVariable("jdbcConnectionUrl"));
        }

        String connectionDriver = getDbOption(db, "class");
        idata.setVariable("jdbcConnectionDriver", connectionDriver);
    }

    /**
     * Sets the licence variables from sos.ini: GPL unless an entry of the licence section is
     * non-empty and does not start with SOS-DEMO- in any case, in which case the first such entry
     * makes it Commercial and becomes the licence. Errors are printed and leave GPL in place.
     */
    private void readSosIni(File sosIni, AutomatedInstallData idata) throws InvalidFileFormatException, IOException {
        idata.setVariable("licenceOptions", "GPL");
        try {
            Wini ini = new Wini();
            ini.load(sosIni);

            Profile.Section section = ini.get("licence");
            String entry = null;
            if (section != null) {
                for (String key : section.keySet()) {
                    entry = section.get(key).trim();
                    if (entry.length() > 0 && !entry.toUpperCase().startsWith("SOS-DEMO-")) {
                        idata.setVariable("licenceOptions", "Commercial");
                        idata.setVariable("licence", entry);
                        return;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String nullAsEmpty(String str) {
        if (str == null) {
            str = "";
        }
        return str;
    }

    /**
     * Lower-cases the class name and strips a leading sos and a trailing connection; null gives an
     * empty string.
     */
    private String getDbms(String str) {
        str = nullAsEmpty(str);
        return str.toLowerCase().replaceFirst("^sos", "").replaceFirst("connection$", "");
    }

    /**
     * Splits on blanks followed by a dash, so the example db string yields tokens like user=u and
     * class=org.x.Driver jdbc:...; the first token starting with option= gives its text up to the
     * next blank, e.g. org.x.Driver. An absent option yields an empty string.
     */
    private String getDbOption(String str, final String option) {
        str = nullAsEmpty(str);
        String value = "";
        String[] values = null;
        for (String opt : str.split("\\p{Blank}+-")) {
            if (opt.startsWith(option + "=")) {
                values = opt.substring(option.length() + 1).split("\\p{Blank}");
                if (values.length == 0) {
                    value = "";
                } else {
                    value = opt.substring(option.length() + 1).split("\\p{Blank}")[0];
                }
                break;
            }
        }
        return value;
    }

    /**
     * Prints the application-data directory only when it differs from the installation directory.
     */
    private void readingPrevInstallMessage(File installDir, File appDataDir) {
        System.out.println("Reading previous installation ...");
        System.out.println("... in " + installDir.getAbsolutePath());
        if (!installDir.getAbsolutePath().equals(appDataDir.getAbsolutePath())) {
            System.out.println("... and in " + appDataDir.getAbsolutePath());
        }

    }

    /**
     * Fills the agent variables: the scheduler ID from the environment script, the scheduler port
     * from scheduler.xml and, if jetty.xml exists, its HTTP and HTTPS ports. A jetty error only
     * sets jettyHasError to true, and a missing jetty.xml leaves that attribute untouched.
     */
    private void agentInstallData(File installDir, File appDataDir, AutomatedInstallData idata) throws IOException, InterruptedException, RuntimeException,
            ParserConfigurationException, SAXException, XPathExpressionException {

        readingPrevInstallMessage(installDir, appDataDir);
        File configDir = new File(appDataDir, "config");

        Map<String, String> schedulerEnvs = getSchedulerIdAndClusterOptions(installDir);
        idata.setVariable("schedulerId", schedulerEnvs.get("schedulerId"));
        System.out.println("JobSchedulerId = " + idata.getVariable("schedulerId"));

        XmlInfo schedulerXmlInfo = new XmlInfo(new File(configDir, "scheduler.xml"));
        idata.setVariable("schedulerPort", schedulerXmlInfo.getPort());
        System.out.println("JobSchedulerPort = " + idata.getVariable("schedulerPort"));

        try {
            File jettyXmlFile = new File(configDir, "jetty.xml");
            if (jettyXmlFile.exists()) {
                XmlInfo jettyXmlInfo = new XmlInfo(jettyXmlFile);
                idata.setVariable("jettyHTTPPort", jettyXmlInfo.getJettyHTTPPort());
                idata.setVariable("jettyHTTPSPort", jettyXmlInfo.getJettyHTTPSPort());
                System.out.println("JettyHTTPPort = " + idata.getVariable("jettyHTTPPort"));
                System.out.println("JettyHTTPSPort = " + idata.getVariable("jettyHTTPSPort"));
                idata.setAttribute("jettyHasError", false);
            }
        } catch (Exception e) {
            idata.setAttribute("jettyHasError", true);
        }

    }

    /**
     * In install mode only, takes the Java options from factory.ini in the application-data
     * directory when that file is readable.
     */
    private void jsInstallData(File installPath, File appDataDir, AutomatedInstallData idata) throws InvalidFileFormatException, IOException {
        if (installMode) {
            File factoryIni = new File(appDataDir, "config/factory.ini");
            if (factoryIni.canRead()) {
                Wini ini = new Wini();
                ini.load(factoryIni);

                Profile.Section section = ini.get("java");
                if (section != null) {
                    idata.setVariable("jsJavaOptions", JobSchedulerJavaOptions.readCustomJavaOptionsString(section.get("options")));
                }
            }
        }
    }

    /**
     * In joc mode reads the Jetty Java options, passing each current Xmx, Xms and Xss variable to
     * the matching getter, and copies the three results into the jettyOpt variables as well.
     */
    private void jocInstallData(AutomatedInstallData idata) throws IOException, InterruptedException, RuntimeException, ParserConfigurationException,
            SAXException, XPathExpressionException {
        if (jocMode) {
            JettyJavaOptions jettyOpts = new JettyJavaOptions();
            jettyOpts.read();
            idata.setVariable("jettyOptions", jettyOpts.getOptionsString());
            idata.setVariable("jettyOptionXmx", jettyOpts.getOptionXmx(idata.getVariable("jettyOptionXmx")));
            idata.setVariable("jettyOptionXms", jettyOpts.getOptionXms(idata.getVariable("jettyOptionXms")));
            idata.setVariable("jettyOptionXss", jettyOpts.getOptionXss(idata.getVariable("jettyOptionXss")));

            idata.setVariable("jettyOptXmx", idata.getVariable("jettyOptionXmx"));
            idata.setVariable("jettyOptXms", idata.getVariable("jettyOptionXms"));
            idata.setVariable("jettyOptXss", idata.getVariable("jettyOptionXss"));
        }
    }

    /**
     * Sets logPath to logPathDefault, or to an empty string when that is unset, unless a non-empty
     * log path is already set.
     */
    private void universalAgentInstallData(File installDir, AutomatedInstallData idata) {
        String logPath = idata.getVariable("logPath");
        String logPathDefault = idata.getVariable("logPathDefault");
        if (logPathDefault == null) {
            logPathDefault = "";
        }
        if (logPath == null || logPath.length() == 0) {
            idata.setVariable("logPath", logPathDefault);
        }
    }

    /**
     * Reads the configuration of the installation being updated, in this order: environment
     * script, scheduler.xml ports, factory.ini, hibernate files, sos.ini and the event setup. It
     * throws when no HTTP port can be found, before any of the ini or hibernate files are read.
     */
    private void updateInstallData(File installDir, File appDataDir, AutomatedInstallData idata) throws IOException, InterruptedException,
            RuntimeException, ParserConfigurationException, SAXException, XPathExpressionException {

        readingPrevInstallMessage(installDir, appDataDir);
        File configDir = new File(appDataDir, "config");
        File sosHotFolder = new File(configDir, "live" + File.separator + "sos");
        File factoryIni = new File(configDir, "factory.ini");
        File sosIni = new File(configDir, "sos.ini");
        File reportingHibernate = new File(configDir, "reporting.hibernate.cfg.xml");

        if (reportingHibernate.exists()) {
            // The variable is only set to yes; when the file is missing it keeps whatever value it
            // had.
            idata.setVariable("reportingHibernateExist", "yes");
        }

        Map<String, String> schedulerEnvs = getSchedulerIdAndClusterOptions(installDir);
        idata.setVariable("schedulerId", schedulerEnvs.get("schedulerId"));
        idata.setVariable("clusterOptions", schedulerEnvs.get("clusterOptions"));
        System.out.println("JobSchedulerId = " + idata.getVariable("schedulerId"));
        System.out.println("ClusterOptions = " + idata.getVariable("clusterOptions"));

        XmlInfo schedulerXmlInfo = new XmlInfo(new File(configDir, "scheduler.xml"));
        idata.setVariable("schedulerPort", schedulerXmlInfo.getPort());
        String httpPort = schedulerXmlInfo.getHttpPort();
        System.out.println("JobSchedulerTCPPort = " + idata.getVariable("schedulerPort"));

        // Without an HTTP port in scheduler.xml, the previous jettyHTTPPort is used only when no
        // schedulerHTTPPort was stored; if one was stored, httpPort stays empty and the check
        // below throws.
        if (httpPort == null || httpPort.isEmpty()) {
            if (!previousVars.containsKey("schedulerHTTPPort") && previousVars.containsKey("jettyHTTPPort")) {
                httpPort = previousVars.getProperty("jettyHTTPPort", idata.getVariable("schedulerHTTPPort"));
                idata.setVariable("schedulerHTTPPort", httpPort);
                System.out.println("JobSchedulerHTTPPort = " + httpPort);
            }
        } else {
            if (httpPort.indexOf(":") > -1) {
                String[] hostPort = httpPort.split(":");
                idata.setVariable("schedulerHTTPPort", hostPort[1]);
                idata.setVariable("schedulerHTTPHost", hostPort[0].replaceFirst("0\\.0\\.0\\.0", "localhost"));
            } else {
                idata.setVariable("schedulerHTTPPort", httpPort);
                idata.setVariable("schedulerHTTPHost", "");
            }
            System.out.println("JobSchedulerHTTPPort = " + idata.getVariable("schedulerHTTPPort"));
        }

        if (httpPort == null || httpPort.isEmpty()) {
            throw new RuntimeException(
                    "JobScheduler http port could not be determine. Please use the JobScheduler full install.");
        }

        readFactoryIni(factoryIni, idata);
        readHibernate(configDir, idata);
        readSosIni(sosIni, idata);

        // Job events count as on when scheduler.xml includes the events base file or the
        // event-processor order exists in the live sos folder.
        if (schedulerXmlInfo.schedulerXmlHasBaseElement("scheduler_events.xml") || new File(sosHotFolder, "events" + File.separator
                + "scheduler_event_service,event_processor.order.xml").exists()) {
            idata.setVariable("jobEvents", "on");
        } else {
            idata.setVariable("jobEvents", "off");
        }

    }

    /**
     * Rebuilds the selection of optional packs for an update: every pack that is neither required
     * nor an sosftp pack is first deselected and then selected again only when the old
     * installation shows it was used. The database, web and managed packs need a non-empty
     * databaseDbms; web and managed also need a web directory in the installation, and mysql needs
     * that DBMS.
     */
    private void updateSelectedPacks(File installDir, File appDataDir, AutomatedInstallData idata) throws IOException, InterruptedException,
            RuntimeException, ParserConfigurationException, SAXException, XPathExpressionException {

        File configDir = new File(appDataDir, "config");
        File sosHotFolder = new File(configDir, "live" + File.separator + "sos");
        XmlInfo schedulerXmlInfo = new XmlInfo(new File(configDir, "scheduler.xml"));

        for (Pack iPack : idata.availablePacks) {
            if (iPack.id.startsWith("package.sosftp") || iPack.required) {
                continue;
            }

            // Removing first means a pack that is re-added appears only once in the selection.
            if (idata.selectedPacks.contains(iPack)) {
                idata.selectedPacks.remove(iPack);
            }

            if (iPack.id.equals("package.database")) {
                if (idata.getVariable("databaseDbms").length() > 0) {
                    idata.selectedPacks.add(iPack);
                    System.out.println("Package \"Database Support\" selected");
                }
            }

            if (iPack.id.equals("package.web") && new File(installDir, "web").exists()) {
                if (idata.getVariable("databaseDbms").length() > 0) {
                    idata.selectedPacks.add(iPack);
                    System.out.println("Package \"Web\" selected");
                }
            }

            if (iPack.id.equals("package.managed") && new File(installDir, "web").exists()) {
                if (idata.getVariable("databaseDbms").length() > 0) {
                    if (schedulerXmlInfo.schedulerXmlHasBaseElement("scheduler_managed.xml") || new File(sosHotFolder, "managed").exists()) {
                        idata.selectedPacks.add(iPack);
                        System.out.println("Package \"Managed Jobs\" selected");
                    }
                }
            }

            if (iPack.id.equals("package.housekeeping")) {
                // Housekeeping counts as installed when scheduler.xml includes any of the four
                // automation base files or the housekeeping hot folder exists.
                if (schedulerXmlInfo.schedulerXmlHasBaseElement("scheduler_automation_java.xml", "scheduler_automation_javascript.xml",
                        "scheduler_automation_perlscript.xml", "scheduler_automation_vbscript.xml") || new File(sosHotFolder, "housekeeping").exists()) {
                    idata.selectedPacks.add(iPack);
                    System.out.println("Package \"Housekeeping Jobs\" selected");
                }
            }

            if (iPack.id.equals("package.mysql") && (idata.getVariable("databaseDbms").equals("mysql"))) {
                if (schedulerXmlInfo.schedulerXmlHasBaseElement("scheduler_mysql.xml") || new File(sosHotFolder, "mysql").exists()) {
                    idata.selectedPacks.add(iPack);
                    System.out.println("Package \"Mysql\" selected");
                }
            }
        }
    }

    /**
     * Marks each optional, visible pack as preselected exactly when its name was in a previous
     * information file, and adds it to or removes it from the selection to match; required and
     * hidden packs keep their state.
     */
    private void setPreselectedPacks(File installDir, AutomatedInstallData idata) {

        for (Pack iPack : idata.availablePacks) {
            if (iPack.required || iPack.isHidden()) {
                continue;
            }

            iPack.preselected = previousPacks.contains(iPack.name);
            if (!iPack.preselected && idata.selectedPacks.contains(iPack)) {
                idata.selectedPacks.remove(iPack);
            }
            if (iPack.preselected && !idata.selectedPacks.contains(iPack)) {
                idata.selectedPacks.add(iPack);
            }

        }

    }

    /**
     * Copies the DBMS into databaseDbmsDefault, using the reporting DBMS in joc mode; a null or
     * empty value leaves the default unchanged, and errors are ignored.
     */
    private void setDbmsDefault(AutomatedInstallData idata) {
        try {
            String dbms = idata.getVariable("databaseDbms");
            if (jocMode) {
                dbms = idata.getVariable("reporting.databaseDbms");
            }
            if (dbms != null && dbms.length() > 0) {
                idata.setVariable("databaseDbmsDefault", dbms);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Only the file name of connectorLicense is used: /tmp/x/license.jar is looked for as
     * lib/user_lib/license.jar under the installation directory. With a null installDir that path
     * is resolved against the working directory, and any error counts as not set.
     */
    private boolean jdbcLicenseIsSet(File installDir, String connectorLicense) {
        boolean ok = false;
        try {
            if (connectorLicense != null && connectorLicense.trim().length() > 0) {
                File jdbcLicenseFileOrig = new File(connectorLicense);
                File jdbcLicenseFile = new File(installDir, "lib" + File.separator + "user_lib" + File.separator + jdbcLicenseFileOrig.getName());
                if (jdbcLicenseFile.exists() && jdbcLicenseFile.isFile()) {
                    ok = true;
                }
            }
        } catch (Exception e) {
        }
        return ok;
    }

    private void setJDBCLicenseRequired(File installDir, AutomatedInstallData idata) {
        // Stores no when the licence file is already in place and yes otherwise, including when
        // connectorLicense is unset or blank.
        String jdbcLicenseRequired = jdbcLicenseIsSet(installDir, idata.getVariable("connectorLicense")) ? "no" : "yes";
        idata.setVariable("jdbcLicenseRequired", jdbcLicenseRequired);
    }

    /**
     * Runs readFactoryIni alone against a fixed file path with fresh installer data, printing the
     * database class, user and connection URL it finds.
     */
    public static void main(String[] args) throws Exception {

        AutomatedInstallData idata = new AutomatedInstallData();

        File factoryIni = new File("C:/ProgramData/vendor.example/jobscheduler/scheduler.1.10/config/factory.ini");
        new LookForPreviousInstallation().readFactoryIni(factoryIni, idata);

    }

}
