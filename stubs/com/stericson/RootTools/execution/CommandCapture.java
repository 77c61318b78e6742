// Stand-in for RootTools' CommandCapture: a command whose output lines nobody needs (subclasses may read them).
package com.stericson.RootTools.execution;

public class CommandCapture extends Command {

    public CommandCapture(int id, String... command) {
        super(id, command);
    }

    @Override
    public void output(int id, String line) {
    }
}
