package com.stericson.RootTools.execution;

/**
 * Stand-in for RootTools' Shell (not served): add() runs the command to its end through the
 * device-shell stand-in before it returns.
 */
public class Shell {

    public Command add(Command command) {
        command.execute();
        return command;
    }

    public static void runRootCommand(Command command) {
        command.execute();
    }
}
