package eu.chainfire.libsuperuser;

import java.util.List;

import stubs.device.DeviceShell;

/**
 * Stand-in for libsuperuser's Shell (not served): the members this project calls, running each
 * command for real through the device-shell stand-in (stubs.device.DeviceShell).
 */
public class Shell {

    public static class ShellDiedException extends Exception {
        public ShellDiedException() {
            super("Shell died");
        }
    }

    /** A session taken from a pool: each command runs in turn. */
    public static class Threaded {
        private boolean closed;

        public int run(String command) throws ShellDiedException {
            return run(command, null, null, false);
        }

        public int run(String command, List<String> stdout, List<String> stderr, boolean clear) throws ShellDiedException {
            if (closed) throw new ShellDiedException();
            if (clear) {
                if (stdout != null) stdout.clear();
                if (stderr != null) stderr.clear();
            }
            // Each run is its own process, so a cd does not reach the next run, unlike
            // libsuperuser's Threaded, which keeps one shell open.
            int code = DeviceShell.run(command, stdout, stderr);
            if (code < 0) throw new ShellDiedException();
            return code;
        }

        public void close() {
            closed = true;
        }
    }

    /**
     * Root and non-root pools alike run through the device shell, which sees the device's folders
     * the same way for both.
     */
    public static class PoolWrapper {
        public Threaded get() throws ShellDiedException {
            // A new unpooled Threaded on every call, where libsuperuser hands out shells from a
            // pool that close() returns them to.
            return new Threaded();
        }

        public int run(String command) throws ShellDiedException {
            return get().run(command);
        }

        public int run(String command, List<String> stdout, List<String> stderr, boolean clear) throws ShellDiedException {
            return get().run(command, stdout, stderr, clear);
        }
    }

    public static class Pool {
        public static final PoolWrapper SH = new PoolWrapper();
        public static final PoolWrapper SU = new PoolWrapper();
        public static final PoolWrapper SU_2 = new PoolWrapper();
    }
}
