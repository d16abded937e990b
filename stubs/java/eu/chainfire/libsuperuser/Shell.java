// Replacement for libsuperuser's Shell (eu.chainfire.libsuperuser, not served here): runs commands through `su`
// found on PATH.
package eu.chainfire.libsuperuser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class Shell {

    public static class SU {

        /** True when `id` run through su says uid 0. */
        public static boolean available() {
            List<String> out = run(new String[]{"id"});
            if (out == null)
                return false;
            for (String line : out) {
                if (line.contains("uid=0"))
                    return true;
            }
            return false;
        }

        /** Writes each command and a final exit to su's stdin; returns su's output lines, or null if su cannot run. */
        public static List<String> run(String[] commands) {
            try {
                Process process = new ProcessBuilder("su")
                        .redirectError(ProcessBuilder.Redirect.DISCARD)
                        .start();
                try (Writer in = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8)) {
                    for (String command : commands) {
                        in.write(command + "\n");
                    }
                    in.write("exit\n");
                }
                List<String> lines = new ArrayList<>();
                try (BufferedReader out = new BufferedReader(
                        new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = out.readLine()) != null) {
                        lines.add(line);
                    }
                }
                process.waitFor();
                return lines;
            } catch (IOException e) {
                return null;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
    }
}
