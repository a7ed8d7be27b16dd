package com.stericson.RootTools.execution;

import stubs.device.DeviceShell;

/**
 * Stand-in for RootTools' Command (not served): its commands run one after another through the
 * device-shell stand-in when a Shell adds it; each output line reaches output(id, line) in order.
 */
public abstract class Command {
    private final int id;
    private final String[] commands;
    private boolean finished;
    private int exitCode = -1;

    public Command(int id, String... commands) {
        this.id = id;
        this.commands = commands;
    }

    public abstract void output(int id, String line);

    void execute() {
        for (String c : commands)
            exitCode = DeviceShell.run(c, line -> output(id, line), (DeviceShell.LineListener) null);
        synchronized (this) {
            finished = true;
            notifyAll();
        }
    }

    public int getExitCode() {
        return exitCode;
    }

    public synchronized void waitForFinish() throws InterruptedException {
        while (!finished)
            wait();
    }

    public synchronized void waitForFinish(int timeout) throws InterruptedException {
        if (!finished)
            wait(timeout);
    }
}
