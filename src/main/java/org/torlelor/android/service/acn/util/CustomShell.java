/*
 * Runs a command string through a shell binary under /system/bin and packages its output lines and
 * exit code into a CommandResult. When output is wanted, two StreamGobbler threads drain stdout
 * and stderr into lists while the caller waits for the process, and the result is built only after
 * both threads are joined.
 */
package org.torlelor.android.service.acn.util;

import com.jaredrummler.android.shell.CommandResult;
import com.jaredrummler.android.shell.Shell;
import com.jaredrummler.android.shell.StreamGobbler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class CustomShell extends Shell {

    /**
     * Runs commands via /system/bin/<shell> -c. If wantSTDOUT is false, the process's streams go
     * to /dev/null and it is not awaited, so the result has exit code 0 and empty output.
     */
    public static CommandResult run(String shell, boolean wantSTDOUT, Map<String, String> environment, String commands) {
        int exitCode;
        // Each list is filled from its own gobbler thread and read here afterwards, so both are
        // wrapped for synchronized access.
        List<String> stdout = Collections.synchronizedList(new ArrayList<String>());
        List<String> stderr = Collections.synchronizedList(new ArrayList<String>());
        try {
            exitCode = 0;
            ProcessBuilder builder = new ProcessBuilder();
            // Entries are added on top of the inherited environment and replace variables of the
            // same name.
            if (environment != null && !environment.isEmpty())
                builder.environment().putAll(environment);
            builder.command("/system/bin/" + shell, "-c", commands);
            if (!wantSTDOUT) {
                File nul = new File("/dev/null");
                builder.redirectInput(nul).redirectOutput(nul).redirectError(nul);
            }
            final Process process = builder.start();
            StreamGobbler outputGobbler = null;
            StreamGobbler errorGobbler = null;
            if (wantSTDOUT) {
                outputGobbler = new StreamGobbler(process.getInputStream(), stdout);
                errorGobbler = new StreamGobbler(process.getErrorStream(), stderr);
                outputGobbler.start();
                errorGobbler.start();
            }
            if (wantSTDOUT) {
                exitCode = process.waitFor();
            }
            if (wantSTDOUT) {
                // A process can exit before its streams are fully read, so joining the gobblers is
                // what makes the lists complete.
                outputGobbler.join();
                errorGobbler.join();
            }
        } catch (InterruptedException e) {
            // An interrupt during waitFor or join gives -1, and the lists may hold only part of
            // the output.
            exitCode = -1;
        } catch (IOException e) {
            // A failure to start the process, such as a missing shell binary, gives -4 with both
            // lists empty.
            exitCode = -4;
        }
        return new CommandResult(stdout, stderr, exitCode);
    }
}
