// Stand-in for RootTools' shell command: the command lines, their output lines and the wait for the end.
package com.stericson.RootTools.execution;

public abstract class Command {

    final int mId;
    final String[] mCommand;
    private boolean mFinished;
    private int mExitCode = -1;

    public Command(int id, String... command) {
        mId = id;
        mCommand = command;
    }

    /** Called with each line the command prints (stdout and stderr). */
    public abstract void output(int id, String line);

    /** Blocks until the command has ended. */
    public synchronized void waitForFinish() throws InterruptedException {
        while (!mFinished) {
            wait();
        }
    }

    /** The exit code of the shell that ran the command (-1 until it has ended). */
    public synchronized int getExitCode() {
        return mExitCode;
    }

    synchronized void finish(int exitCode) {
        mExitCode = exitCode;
        mFinished = true;
        notifyAll();
    }
}
