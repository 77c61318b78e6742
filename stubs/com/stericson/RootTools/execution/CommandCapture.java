// Stand-in for RootTools' CommandCapture: a command whose output lines are collected.
package com.stericson.RootTools.execution;

public class CommandCapture extends Command {

    private final StringBuilder mOutput = new StringBuilder();

    public CommandCapture(int id, String... command) {
        super(id, command);
    }

    @Override
    public void output(int id, String line) {
        mOutput.append(line).append('\n');
    }

    @Override
    public String toString() {
        return mOutput.toString();
    }
}
