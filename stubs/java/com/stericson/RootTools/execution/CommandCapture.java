package com.stericson.RootTools.execution;

/**
 * Stand-in for RootTools' CommandCapture (not served): a Command that keeps its output lines.
 */
public class CommandCapture extends Command {
    private final StringBuilder sb = new StringBuilder();

    public CommandCapture(int id, String... commands) {
        super(id, commands);
    }

    @Override
    public void output(int id, String line) {
        sb.append(line).append('\n');
    }

    @Override
    public String toString() {
        return sb.toString();
    }
}
