/*
 * Wraps a started Process so a caller can write to its standard input through a PrintWriter and
 * read its standard output and error through Scanners that are created on first request.
 */
package com.zalsara.hi.utils;

import java.io.Closeable;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Scanner;

/**
 * Utility for encapsulating input, output, and error streams of an external process
 *
 */
public class ProcessIO implements Closeable {

    private final Process process;
    private final PrintWriter stdIn;
    private Scanner stdOut;
    private Scanner stdErr;

    public ProcessIO(Process process) {
 		this.process = process;
 		this.stdIn = new PrintWriter(process.getOutputStream());
 	}

 	public PrintWriter getInputToProc() {
 		return this.stdIn;
 	}

    /**
     * Created once and then reused, because a Scanner reads ahead and a second Scanner on the same
     * stream would miss what the first had buffered.
     */
    public Scanner getOutputScanner() {
        if (this.stdOut == null) {
            this.stdOut = new Scanner(process.getInputStream());
        }
        return this.stdOut;
    }

    public Scanner getErrorScanner() {
        if (this.stdErr == null) {
            this.stdErr = new Scanner(new InputStreamReader(process.getErrorStream()));
        }
        return this.stdErr;
    }

    public Process getProcess() {
        return this.process;
    }

    /**
     * Flushes pending input so the process receives it, and closes only the Scanners that were
     * actually requested; the process itself is not destroyed.
     */
    @Override
    public void close() {
        if (this.stdIn != null) {
            this.stdIn.flush();
            this.stdIn.close();
        }
        if (this.stdOut != null) {
            this.stdOut.close();
        }
        if (this.stdErr != null) {
            this.stdErr.close();
        }
    }
}
