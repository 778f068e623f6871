/*
 * Runs a scheduler environment script in the platform's shell and returns the SCHEDULER_ID and
 * SCHEDULER_CLUSTER_OPTIONS it sets, under the keys schedulerId and clusterOptions. The script's
 * own output is thrown away, so only the lines the shell prints afterwards are parsed.
 */
package com.jalsavex.izpack.process;

import com.izforge.izpack.util.OsVersion;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class ConfigureEnvVars {

    // runs JobScheduler's environment script in the platform's shell and reads back the scheduler ID and the cluster options
    public Map<String, String> getSchedulerIdAndClusterOptions(File envScript) throws IOException, InterruptedException {
        ProcessBuilder pb;
        if (OsVersion.IS_WINDOWS) {
            pb = new ProcessBuilder("cmd", "/c", "call", envScript.getAbsolutePath(), ">nul", "2>&1", "&", "set", "SCHEDULER_");
        } else {
            pb = new ProcessBuilder("sh", "-c", ". \"$0\" >/dev/null 2>&1; echo \"SCHEDULER_ID=$SCHEDULER_ID\"; "
                    + "echo \"SCHEDULER_CLUSTER_OPTIONS=$SCHEDULER_CLUSTER_OPTIONS\"", envScript.getAbsolutePath());
        }
        pb.directory(envScript.getParentFile());
        // Removing the inherited values means an ID can only come from the script, not from the
        // installer's own environment.
        pb.environment().remove("SCHEDULER_ID");
        pb.environment().remove("SCHEDULER_CLUSTER_OPTIONS");
        pb.redirectErrorStream(true);

        Map<String, String> schedulerEnv = new HashMap<String, String>();
        // Empty defaults keep both keys present, so the length check below never meets null.
        schedulerEnv.put("schedulerId", "");
        schedulerEnv.put("clusterOptions", "");
        Process p = pb.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.startsWith("SCHEDULER_ID=")) {
                schedulerEnv.put("schedulerId", line.substring("SCHEDULER_ID=".length()).trim());
            } else if (line.startsWith("SCHEDULER_CLUSTER_OPTIONS=")) {
                schedulerEnv.put("clusterOptions", line.substring("SCHEDULER_CLUSTER_OPTIONS=".length()).trim());
            }
        }
        in.close();

        // waitFor comes after the output is drained, so the child never stalls on a full pipe; a
        // non-zero shell exit or an empty ID both fail.
        if (p.waitFor() != 0 || schedulerEnv.get("schedulerId").length() == 0) {
            throw new RuntimeException(String.format("JobScheduler ID could not be read by %1$s.", envScript.getAbsolutePath()));
        }
        return schedulerEnv;
    }
}
