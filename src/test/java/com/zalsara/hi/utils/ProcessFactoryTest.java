/*
 * Runs short sh scripts through ProcessFactory and ProcessIO and checks what comes back: stdout
 * and stderr merged into one list of lines, regex group extraction, timeouts, nonzero exit
 * handling and two-way talk with cat. sh wraps a script in an sh -c ProcessBuilder.
 */
package com.zalsara.hi.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProcessFactoryTest {

    private static ProcessBuilder sh(String script) {
        return new ProcessBuilder("sh", "-c", script);
    }

    @Test
    void executeProcessCollectsOutputAndTimesOut() {
        ProcessOut out = ProcessFactory.executeProcess(sh("echo a; echo b >&2"), 5000);
        // The stderr line joins the stdout line in the list. The string form joins the lines with
        // no separator, giving "ab".
        assertEquals(List.of("a", "b"), out.getStdOutAndErr());
        assertEquals("ab", out.getStdOutAndErrAsString());
        assertEquals(0, out.getReturnCode());

        // Only lines matching the pattern are kept, reduced to group 1.
        ProcessOut matched = ProcessFactory.executeProcess(sh("echo v=42; echo other"), 5000, Pattern.compile("v=(\\d+)"), 1);
        assertEquals(List.of("42"), matched.getStdOutAndErr());

        // Exceeding the 200 ms limit sets the timed-out flag instead of throwing.
        assertTrue(ProcessFactory.executeProcess(new ProcessBuilder("sleep", "10"), 200).isTimedOut());
        // The form without a timeout turns exit code 3 into a HadException.
        assertThrows(HadException.class, () -> ProcessFactory.executeProcess(sh("exit 3")));
    }

    @Test
    void execProcessHelpersReturnLinesMatchesAndText(@TempDir Path dir) throws Exception {
        assertEquals(List.of("a", "b"), ProcessFactory.execProcessGetLines(sh("echo a; echo b")));
        assertEquals(List.of("1", "3"),
                ProcessFactory.execProcessGetMatchingLines(sh("echo x1; echo y2; echo x3"), Pattern.compile("x(\\d)"), 1));
        assertEquals("ab", ProcessFactory.execProcessGetStdOutErr(sh("echo a; echo b >&2")));
        Path touched = dir.resolve("touched");
        // No output is read here. The created file shows the command ran to completion before the
        // call returned.
        ProcessFactory.execProcessNoScanner(new ProcessBuilder("touch", touched.toString()));
        assertTrue(Files.exists(touched));
    }

    @Test
    void processIoTalksToTheProcess() throws Exception {
        try (ProcessIO io = new ProcessIO(new ProcessBuilder("cat").start())) {
            io.getInputToProc().println("hello");
            // Without the flush, cat might never receive the line and nextLine would block.
            io.getInputToProc().flush();
            assertEquals("hello", io.getOutputScanner().nextLine());
        }
    }
}
