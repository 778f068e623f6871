/*
 * Reads the connection properties of a Hibernate configuration into install variables named with
 * the caller's prefix, e.g. reporting.databaseHost, then derives the dbms name, host, port and
 * schema from the URL.
 */
package com.jalsavex.izpack.util;

import com.izforge.izpack.installer.AutomatedInstallData;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;

public class DbConnectionValidator {

    // JDBC sub protocols and the names of their dbms as getDbms gives them from factory.ini
    private static final String[][] DBMS = { { "mysql", "mysql" }, { "mariadb", "mysql" }, { "postgresql", "pgsql" }, { "oracle", "oracle" },
            { "sqlserver", "mssql" }, { "db2", "db2" }, { "sybase", "sybase" } };

    public void readHibernateFile(AutomatedInstallData idata, File hibernateCfgXml, String prefix) throws Exception {
        Document doc = XmlInfo.parse(hibernateCfgXml);
        XPath xpath = XPathFactory.newInstance().newXPath();
        String property = "/hibernate-configuration/session-factory/property[@name='hibernate.connection.%1$s']";
        String url = xpath.evaluate(String.format(property, "url"), doc).trim();

        idata.setVariable(prefix + "jdbcConnectionUrl", url);
        idata.setVariable(prefix + "databaseUser", xpath.evaluate(String.format(property, "username"), doc).trim());
        idata.setVariable(prefix + "databasePassword", xpath.evaluate(String.format(property, "password"), doc).trim());
        idata.setVariable(prefix + "jdbcConnectionDriver", xpath.evaluate(String.format(property, "driver_class"), doc).trim());

        String dbms = "";
        String subProtocol = url.toLowerCase().replaceFirst("^jdbc:(jtds:)?", "");
        for (String[] d : DBMS) {
            if (subProtocol.startsWith(d[0])) {
                dbms = d[1];
            }
        }
        idata.setVariable(prefix + "databaseDbms", dbms);

        // The host follows //, @ or Tds:, then come an optional :port and a schema after / or :
        // that ends at ; or ?. For jdbc:oracle:thin:@ora:1521:SID that gives ora, 1521 and SID,
        // and when nothing matches the three variables are left as they were.
        Matcher m = Pattern.compile("(?://|@|Tds:)([^:/;]+)(?::(\\d+))?(?:[/:]([^;?]+))?").matcher(url);
        if (m.find()) {
            Matcher databaseName = Pattern.compile(";databaseName=([^;]+)", Pattern.CASE_INSENSITIVE).matcher(url);
            idata.setVariable(prefix + "databaseHost", m.group(1));
            idata.setVariable(prefix + "databasePort", m.group(2) == null ? "" : m.group(2));
            idata.setVariable(prefix + "databaseSchema", databaseName.find() ? databaseName.group(1) : m.group(3) == null ? "" : m.group(3));
        }
    }
}
