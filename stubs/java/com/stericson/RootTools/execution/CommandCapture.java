package com.stericson.RootTools.execution;

/**
 * Stand-in for RootTools' CommandCapture (not served): a Command for callers that don't read the
 * output (this project never does).
 */
public class CommandCapture extends Command {

    public CommandCapture(int id, String... commands) {
        super(id, commands);
    }

    /**
     * Drops each line here, whereas RootTools' CommandCapture keeps the lines for toString.
     */
    @Override
    public void output(int id, String line) {
    }
}
