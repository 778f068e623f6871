/*
 * Builds previous installations in a temporary folder and checks which install variables,
 * attributes and selected packs LookForPreviousInstallation leaves behind for the install, joe,
 * update, agent, joc and universalagent modes. Class setup writes the declared variables as the
 * serialized resource vars next to the test classes. Before each test, the one shared install data
 * gets those variables back, with only the base pack selected and five optional packs available.
 * Helpers write files, record a fake past install and run the lookup with a mode and target, while
 * other tests call DbConnectionValidator and the panel action directly.
 */
package com.jalsavex.izpack.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.izforge.izpack.Pack;
import com.izforge.izpack.installer.AutomatedInstallData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Scanner;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LookForPreviousInstallationTest {

    private static final String[] PACKS = { "package.database", "package.web", "package.managed", "package.housekeeping", "package.mysql" };
    private static final Properties DECLARED_VARS = new Properties();
    /**
     * Shared by all tests, so newInstaller must reset whatever a test may change: the variables,
     * the APPDATA_PATH attribute and both pack lists.
     */
    private static AutomatedInstallData idata;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void installer() throws Exception {
        // IzPack allows one install data per JVM
        idata = AutomatedInstallData.getInstance() != null ? AutomatedInstallData.getInstance() : new AutomatedInstallData();
        // Declaring these empty lets a test tell a value taken from the previous installation from
        // the default; the jetty sizes are the defaults a JOC without start.ini keeps.
        for (String var : new String[] { "installMode", "databaseDbms", "mailTo", "licence", "logPath", "logPathDefault" }) {
            DECLARED_VARS.setProperty(var, "");
        }
        DECLARED_VARS.setProperty("jettyOptionXmx", "512m");
        DECLARED_VARS.setProperty("jettyOptionXms", "128m");
        DECLARED_VARS.setProperty("jettyOptionXss", "4m");
        // the declared variables as IzPack's compiler writes them into every installer: the resource /vars
        File classes = new File(LookForPreviousInstallationTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(classes, "vars")));
        out.writeObject(DECLARED_VARS);
        out.close();
    }

    @Before
    public void newInstaller() {
        // Clearing and refilling keeps the same Properties object inside the shared install data
        // while dropping every value an earlier test set.
        idata.getVariables().clear();
        idata.getVariables().putAll(DECLARED_VARS);
        idata.setAttribute("APPDATA_PATH", null);
        idata.availablePacks.clear();
        idata.selectedPacks.clear();
        // Base is the only preselected pack, which is why every pack list asserted starts with
        // package.base.
        idata.availablePacks.add(new Pack("base", "package.base", "", null, null, true, true, false, null, true));
        idata.selectedPacks.add(idata.availablePacks.get(0));
        for (String id : PACKS) {
            idata.availablePacks.add(new Pack(id, id, "", null, null, false, false, false, null, true));
        }
    }

    /**
     * Sets installMode and the install path as the installer would and returns the lookup's
     * result, which the tests expect to be false just for a folder that does not exist.
     */
    private boolean run(String mode, File target) throws Exception {
        idata.setVariable("installMode", mode);
        idata.setInstallPath(target.getAbsolutePath());
        return new LookForPreviousInstallation().run(idata);
    }

    private static File write(File file, String text) throws Exception {
        // Creates missing parent folders, so a test can name a deep path in one call.
        file.getParentFile().mkdirs();
        FileWriter out = new FileWriter(file);
        out.write(text);
        out.close();
        return file;
    }

    // what IzPack writes after an install: the installed packs, then the variables
    private static File previous(File dir, String... packs) throws Exception {
        List<Pack> installed = new ArrayList<Pack>();
        for (String id : packs) {
            installed.add(new Pack(id, id, "", null, null, false, true, false, null, true));
        }
        Properties vars = new Properties();
        // APPDATA_PATH points at the folder itself, which tests compare with the attribute after
        // the lookup; mailTo, licence and databaseDbms show which saved values are taken over and
        // which are not.
        vars.setProperty("APPDATA_PATH", dir.getAbsolutePath());
        vars.setProperty("mailTo", "ops@example.com");
        vars.setProperty("licence", "old");
        vars.setProperty("databaseDbms", "pgsql");
        dir.mkdirs();
        // Packs go first, then variables; installTakesNewestInstallationInSubFolder backdates this
        // file to rank installations.
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dir, ".installationinformation")));
        out.writeObject(installed);
        out.writeObject(vars);
        out.close();
        return dir;
    }

    /**
     * Pack ids in selection order, so toString gives e.g. [package.base, package.database].
     */
    private List<String> selectedPacks() {
        List<String> ids = new ArrayList<String>();
        for (Pack pack : idata.selectedPacks) {
            ids.add(pack.id);
        }
        return ids;
    }

    @Test
    public void mainPrintsDatabaseSettingsOfFactoryIni() throws Exception {
        // factory.ini goes below the temporary root, which is also the working directory of the
        // JVM started below.
        write(new File(tmp.getRoot(), "C:/ProgramData/vendor.example/jobscheduler/scheduler.1.10/config/factory.ini"), "[spooler]\n"
                + "db = jdbc -class=com.mysql.jdbc.Driver -user=scheduler -password=secret jdbc:mysql://dbhost:3306/scheduler\n"
                + "db_class = SOSMySQLConnection\n");
        // Runs the class's main in a separate JVM with this test's classpath; stderr is merged so
        // any stack trace shows up as the assertion message.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
                LookForPreviousInstallation.class.getName()).directory(tmp.getRoot()).redirectErrorStream(true).start();
        // The \A delimiter makes next() return the whole output as one token; with no output at
        // all it would throw instead.
        String output = new Scanner(p.getInputStream()).useDelimiter("\\A").next();
        assertEquals(output, 0, p.waitFor());
        // Carriage returns are dropped so Windows output matches the expected line ends.
        assertEquals("JobScheduler Db class = mysql\nJobScheduler Db user = scheduler\nJobScheduler Db jdbcURL = jdbc:mysql://dbhost:3306/scheduler\n",
                output.replace("\r", ""));
    }

    @Test
    public void installTakesNewestInstallationInSubFolder() throws Exception {
        File old = previous(tmp.newFolder("old"), "package.web");
        // Backdating the old record by 100 seconds makes new the newest installation whatever
        // order the files were created in.
        new File(old, ".installationinformation").setLastModified(System.currentTimeMillis() - 100000);
        File newest = previous(tmp.newFolder("new"), "package.database");
        write(new File(newest, "config/factory.ini"), "[java]\noptions = -Xmx1g\n");
        // A folder with factory.ini but no installation record is expected not to count, hence 2
        // installations.
        write(new File(tmp.getRoot(), "no-installation/config/factory.ini"), "");

        assertTrue(run("install", tmp.getRoot()));
        assertEquals("2", idata.getVariable("numOfPrevInstallations"));
        // The install path stays at the root while APPDATA_PATH moves to the newest subfolder.
        assertEquals(tmp.getRoot().getAbsolutePath(), idata.getInstallPath());
        assertEquals(newest.getAbsolutePath(), idata.getAttribute("APPDATA_PATH"));
        assertEquals(true, idata.getAttribute("installInformationExist"));
        // mailTo comes over from the saved variables, licence stays at its declared empty value,
        // and the saved pgsql appears as databaseDbmsDefault.
        assertEquals("ops@example.com", idata.getVariable("mailTo"));
        assertEquals("", idata.getVariable("licence"));
        assertEquals("pgsql", idata.getVariable("databaseDbmsDefault"));
        assertEquals("yes", idata.getVariable("jdbcLicenseRequired"));
        // Only the newest installation's recorded pack is selected next to base, and its
        // factory.ini [java] options become jsJavaOptions.
        assertEquals("[package.base, package.database]", selectedPacks().toString());
        assertEquals("-Xmx1g", idata.getVariable("jsJavaOptions"));
    }

    @Test
    public void installInTargetFolderMovesInstallPathToItsParentButJoeLeavesIt() throws Exception {
        File target = previous(tmp.newFolder("scheduler"));
        assertTrue(run("install", target));
        assertEquals("1", idata.getVariable("numOfPrevInstallations"));
        assertEquals(tmp.getRoot().getAbsolutePath(), idata.getInstallPath());
        // In install mode, a target that is itself an installation makes its parent the install
        // path and its name subDir; joe keeps the target and sets no subDir.
        assertEquals("scheduler", idata.getVariable("subDir"));

        newInstaller();
        assertTrue(run("joe", target));
        assertEquals("1", idata.getVariable("numOfPrevInstallations"));
        assertEquals(target.getAbsolutePath(), idata.getInstallPath());
        assertNull(idata.getVariable("subDir"));
    }

    @Test
    public void updateReadsTheSettingsOfThePreviousInstallation() throws Exception {
        File target = previous(tmp.newFolder("scheduler"), "package.housekeeping");
        // The ID comes from a command substitution, so scheduler_1 is expected only if the script
        // is actually run.
        write(new File(target, "bin/jobscheduler_environment_variables.sh"), "SCHEDULER_ID=\"$(echo scheduler_1)\"\n"
                + "SCHEDULER_CLUSTER_OPTIONS=-exclusive\n");
        write(new File(target, "config/scheduler.xml"), "<spooler><config port=\"4444\" http_port=\"0.0.0.0:40444\">"
                + "<base file=\"../config/scheduler_managed.xml\"/><base file=\"scheduler_events.xml\"/></config></spooler>");
        write(new File(target, "config/factory.ini"), "[spooler]\ndb = jdbc -class=com.mysql.jdbc.Driver -user=scheduler -password=secret "
                + "jdbc:mysql://dbhost:3306/scheduler\ndb_class = SOSMySQLConnection\nlog_mail_to = admin@example.com\n[smtp]\nmail.smtp.port = 25\n");
        // The DOCTYPE names a remote DTD, so reading these files depends on XmlInfo.parse not
        // loading it.
        String hibernate = "<?xml version=\"1.0\"?>\n<!DOCTYPE hibernate-configuration PUBLIC \"-//Hibernate/Hibernate Configuration DTD 3.0//EN\" "
                + "\"http://www.hibernate.org/dtd/hibernate-configuration-3.0.dtd\">\n<hibernate-configuration><session-factory>"
                + "<property name=\"hibernate.connection.driver_class\">%1$s</property><property name=\"hibernate.connection.url\">%2$s</property>"
                + "<property name=\"hibernate.connection.username\">%3$s</property><property name=\"hibernate.connection.password\">pw</property>"
                + "</session-factory></hibernate-configuration>";
        // The main and reporting files differ in driver, URL and user, so db() shows which prefix
        // each value landed under; mariadb is expected as dbms mysql.
        write(new File(target, "config/hibernate.cfg.xml"), String.format(hibernate, "org.mariadb.jdbc.Driver",
                "jdbc:mariadb://dbhost:3307/scheduler", "hibernate"));
        write(new File(target, "config/reporting.hibernate.cfg.xml"), String.format(hibernate, "org.postgresql.Driver",
                "jdbc:postgresql://reporting:5432/reports", "reporter"));
        // The [licence] key of sos.ini is expected in licence, with licenceOptions set to
        // Commercial.
        write(new File(target, "config/sos.ini"), "[licence]\ndemo = SOS-DEMO-1\nkey = ABCD-1234\n");
        new File(target, "web").mkdirs();
        new File(target, "config/live/sos/mysql").mkdirs();
        write(new File(target, "lib/user_lib/connector.license"), "");
        // The expected package.web and package.mysql selections and jdbcLicenseRequired no go with
        // the web and live/sos/mysql folders and the license file in lib/user_lib, although
        // connectorLicense names another path.
        idata.setVariable("connectorLicense", "/somewhere/connector.license");

        assertTrue(run("update", target));
        assertEquals("scheduler_1", idata.getVariable("schedulerId"));
        assertEquals("-exclusive", idata.getVariable("clusterOptions"));
        assertEquals("4444", idata.getVariable("schedulerPort"));
        assertEquals("40444", idata.getVariable("schedulerHTTPPort"));
        assertEquals("localhost", idata.getVariable("schedulerHTTPHost"));
        assertEquals("admin@example.com", idata.getVariable("mailTo"));
        assertEquals("25", idata.getVariable("mailPort"));
        assertEquals("jdbc:mariadb://dbhost:3307/scheduler mysql dbhost 3307 scheduler hibernate pw org.mariadb.jdbc.Driver",
                db(""));
        assertEquals("jdbc:postgresql://reporting:5432/reports pgsql reporting 5432 reports reporter pw org.postgresql.Driver",
                db("reporting."));
        assertEquals("yes", idata.getVariable("reportingHibernateExist"));
        assertEquals("Commercial", idata.getVariable("licenceOptions"));
        assertEquals("ABCD-1234", idata.getVariable("licence"));
        assertEquals("on", idata.getVariable("jobEvents"));
        assertEquals("[package.base, package.database, package.web, package.managed, package.mysql]", selectedPacks().toString());
        assertEquals("mysql", idata.getVariable("databaseDbmsDefault"));
        assertEquals("no", idata.getVariable("jdbcLicenseRequired"));
    }

    /**
     * Joins eight connection variables under a prefix with single spaces; an unset one shows as
     * null, because StringBuilder appends a null String that way.
     */
    private String db(String prefix) {
        StringBuilder s = new StringBuilder();
        for (String var : new String[] { "jdbcConnectionUrl", "databaseDbms", "databaseHost", "databasePort", "databaseSchema", "databaseUser",
                "databasePassword", "jdbcConnectionDriver" }) {
            s.append(s.length() > 0 ? " " : "").append(idata.getVariable(prefix + var));
        }
        return s.toString();
    }

    @Test
    public void updateErrorPaths() throws Exception {
        File target = previous(tmp.newFolder("scheduler"));
        // Only bin/jobscheduler.sh exists and scheduler.xml has no http_port, so the lookup is
        // expected to fail on the port after the ID from that script has already been stored.
        write(new File(target, "bin/jobscheduler.sh"), "SCHEDULER_ID=scheduler_2\n");
        write(new File(target, "config/scheduler.xml"), "<spooler><config port=\"4444\"/></spooler>");
        try {
            run("update", target);
            fail("no http port");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("http port"));
        }
        assertEquals("scheduler_2", idata.getVariable("schedulerId"));

        newInstaller();
        File several = tmp.newFolder("several");
        // A folder with a .jobscheduleragentinstallinformation file and two installations below it
        // counts both but is expected to pick none, so APPDATA_PATH stays null.
        write(new File(several, ".jobscheduleragentinstallinformation"), "");
        previous(new File(several, "a"));
        previous(new File(several, "b"));
        assertTrue(run("update", several));
        assertEquals("2", idata.getVariable("numOfPrevInstallations"));
        assertNull(idata.getAttribute("APPDATA_PATH"));

        newInstaller();
        // A folder that does not exist gives false, and installInformationExist is false.
        assertFalse(run("update", new File(tmp.getRoot(), "none")));
        assertEquals(false, idata.getAttribute("installInformationExist"));
    }

    @Test
    public void agentReadsIdAndPorts() throws Exception {
        File target = previous(tmp.newFolder("agent"));
        // the script fails when run, so its text is read
        write(new File(target, "bin/jobscheduler_environment_variables.sh"), "SCHEDULER_ID=agent_1\nexit 3\n");
        write(new File(target, "config/scheduler.xml"), "<spooler><config port=\"4445\"/></spooler>");
        // The plain connector sets its port through a SystemProperty default and the Ssl one as
        // text under name="Port", covering both branches of XmlInfo's port lookup.
        write(new File(target, "config/jetty.xml"), "<Configure class=\"org.eclipse.jetty.server.Server\"><Call name=\"addConnector\"><Arg>"
                + "<New class=\"org.eclipse.jetty.server.nio.SelectChannelConnector\"><Set name=\"port\">"
                + "<SystemProperty name=\"jetty.port\" default=\"40510\"/></Set></New></Arg></Call><Call name=\"addConnector\"><Arg>"
                + "<New class=\"org.eclipse.jetty.server.ssl.SslSelectChannelConnector\"><Set name=\"Port\">40511</Set></New></Arg></Call></Configure>");

        assertTrue(run("agent", target));
        assertEquals("agent_1", idata.getVariable("schedulerId"));
        assertEquals("4445", idata.getVariable("schedulerPort"));
        assertEquals("40510", idata.getVariable("jettyHTTPPort"));
        assertEquals("40511", idata.getVariable("jettyHTTPSPort"));
        assertEquals(false, idata.getAttribute("jettyHasError"));
    }

    @Test
    public void jocReadsJettyOptionsOfThePreviousJocOrKeepsTheDefaults() throws Exception {
        File target = previous(tmp.newFolder("joc"));
        // --module=http is skipped, -Xmx and -Xss are split off, and the two -D options stay in
        // file order for jettyOptions.
        write(new File(target, "start.ini"), "--module=http\n-Xmx1g\n-Xss2m\n-Dfile.encoding=UTF-8\n-Duser.timezone=UTC\n");
        assertTrue(run("joc", target));
        assertEquals("-Dfile.encoding=UTF-8 -Duser.timezone=UTC", idata.getVariable("jettyOptions"));
        assertEquals("1g 1g 2m", idata.getVariable("jettyOptionXmx") + " " + idata.getVariable("jettyOptXmx") + " " + idata.getVariable("jettyOptXss"));

        newInstaller();
        // A folder without start.ini keeps the declared sizes 512m, 128m and 4m and gives empty
        // options.
        assertTrue(run("joc", tmp.newFolder("new")));
        assertEquals("", idata.getVariable("jettyOptions"));
        assertEquals("512m 128m 4m", idata.getVariable("jettyOptXmx") + " " + idata.getVariable("jettyOptXms") + " " + idata.getVariable("jettyOptXss"));
    }

    @Test
    public void universalAgentWithoutPreviousInstallationTakesTheDefaultLogPath() throws Exception {
        idata.setVariable("logPathDefault", "/var/log/agent");
        // With no previous installation, logPath is expected to take the value of logPathDefault.
        assertTrue(run("universalagent", new File(tmp.getRoot(), "none")));
        assertEquals("/var/log/agent", idata.getVariable("logPath"));
    }

    @Test
    public void runWithSubDirReadsThatFolder() throws Exception {
        File sub = previous(tmp.newFolder("chosen"), "package.web");
        // Another installation exists beside it, yet naming the subfolder reads chosen and selects
        // only its recorded package.web.
        previous(tmp.newFolder("newer"));
        idata.setVariable("installMode", "install");
        idata.setInstallPath(tmp.getRoot().getAbsolutePath());
        assertTrue(new LookForPreviousInstallation().run(idata, "chosen"));
        assertEquals(sub.getAbsolutePath(), idata.getAttribute("APPDATA_PATH"));
        assertEquals("[package.base, package.web]", selectedPacks().toString());
    }

    @Test
    public void actionRunsTheLookupAsTheInstallerCallsItAndStopsOnItsError() throws Exception {
        File target = previous(tmp.newFolder("scheduler"));
        idata.setVariable("installMode", "install");
        idata.setInstallPath(target.getAbsolutePath());
        // A null UI handler is enough because executeAction never touches it.
        new LookForPreviousInstallationAction().executeAction(idata, null);
        assertEquals("1", idata.getVariable("numOfPrevInstallations"));

        newInstaller();
        idata.setVariable("installMode", "update");
        idata.setInstallPath(target.getAbsolutePath());
        try {
            // In update mode with no scheduler script, the lookup's error surfaces through the
            // action, with its message naming jobscheduler.sh.
            new LookForPreviousInstallationAction().executeAction(idata, null);
            fail("no scheduler script");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("jobscheduler.sh"));
        }
    }

    @Test
    public void hibernateUrlsGiveDbmsHostPortAndSchema() throws Exception {
        // The jtds sqlserver URL has no port, so its expected string holds two spaces; the ? in
        // the mysql URL ends the schema.
        String[][] cases = { { "jdbc:oracle:thin:@//ora:1521/orcl", "oracle ora 1521 orcl" }, { "jdbc:oracle:thin:@ora:1521:SID", "oracle ora 1521 SID" },
                { "jdbc:sqlserver://mssql:1433;databaseName=scheduler", "mssql mssql 1433 scheduler" },
                { "jdbc:jtds:sqlserver://mssql/scheduler", "mssql mssql  scheduler" }, { "jdbc:db2://db2:50000/sched", "db2 db2 50000 sched" },
                { "jdbc:jtds:sybase://syb:5000/sched", "sybase syb 5000 sched" }, { "jdbc:mysql://my:3306/sched?useSSL=false", "mysql my 3306 sched" } };
        for (String[] c : cases) {
            File cfg = write(new File(tmp.getRoot(), "hibernate.cfg.xml"), "<hibernate-configuration><session-factory>"
                    + "<property name=\"hibernate.connection.url\">" + c[0] + "</property></session-factory></hibernate-configuration>");
            // Each case rewrites the same file and the same unprefixed variables, so each
            // assertion sees only its own URL's values.
            new DbConnectionValidator().readHibernateFile(idata, cfg, "");
            assertEquals(c[0], c[1], idata.getVariable("databaseDbms") + " " + idata.getVariable("databaseHost") + " "
                    + idata.getVariable("databasePort") + " " + idata.getVariable("databaseSchema"));
        }
    }
}
