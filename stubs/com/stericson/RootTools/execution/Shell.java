// Stand-in for RootTools' Shell: runs commands through the device's `su`; refuses with an IOException where there is none.
package com.stericson.RootTools.execution;

import com.stericson.RootTools.RootTools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class Shell {

    private final String mSu;

    private Shell(String su) {
        mSu = su;
    }

    /** A shell that runs commands as root; IOException when the device has no su. */
    public static Shell startRootShell() throws IOException {
        String su = RootTools.findSu();
        if (su == null) {
            throw new IOException("no root: su not found");
        }
        return new Shell(su);
    }

    /** Starts the command in a root shell; wait for it with waitForFinish. */
    public Command add(final Command command) throws IOException {
        ProcessBuilder pb = new ProcessBuilder(mSu);
        pb.redirectErrorStream(true);
        final Process process = pb.start();
        OutputStream stdin = process.getOutputStream();
        for (String line : command.mCommand) {
            stdin.write((line + "\n").getBytes("UTF-8"));
        }
        stdin.write("exit\n".getBytes("UTF-8"));
        stdin.flush();
        stdin.close();
        new Thread("RootShell-" + command.mId) {
            @Override
            public void run() {
                int exit = -1;
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(
                            process.getInputStream(), "UTF-8"));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        command.output(command.mId, line);
                    }
                    exit = process.waitFor();
                } catch (Exception e) {
                    process.destroy();
                } finally {
                    command.finish(exit);
                }
            }
        }.start();
        return command;
    }
}
