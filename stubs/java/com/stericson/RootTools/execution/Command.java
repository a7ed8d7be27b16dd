package com.stericson.RootTools.execution;

import stubs.device.DeviceShell;

/**
 * Stand-in for RootTools' Command (not served): its commands run one after another in one session
 * of the device-shell stand-in when a Shell adds it, so a "cd" holds for the lines after it; each
 * output line reaches output(id, line) in order.
 */
public abstract class Command {
    private final int id;
    private final String[] commands;
    private int exitCode;

    public Command(int id, String... commands) {
        this.id = id;
        this.commands = commands;
    }

    public abstract void output(int id, String line);

    void execute() {
        // Each Command gets a new process, so a cd does not reach the next one, unlike RootTools'
        // long-lived shell.
        exitCode = DeviceShell.run(String.join("\n", commands), line -> output(id, line), (DeviceShell.LineListener) null);
    }

    /** Shell.add runs the command to its end, so there is nothing left to wait for. */
    public void waitForFinish() throws InterruptedException {
    }

    public void waitForFinish(int timeout) throws InterruptedException {
    }

    /** The command has ended once Shell.add returns, so its exit code is known. */
    public int exitCode(int timeout) throws InterruptedException {
        return exitCode;
    }
}
