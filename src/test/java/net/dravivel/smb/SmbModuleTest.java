package net.dravivel.smb;

import static org.junit.Assert.*;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.dravivel.TestHost;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** DraviVelSmb against a private smbd on 127.0.0.1, started here. */
@RunWith(RobolectricTestRunner.class)
public class SmbModuleTest {
    /**
     * The system user and Samba password that startSamba creates and that every connect uses.
     */
    private static final String USER = "dravivelsmb", PW = "Dravivel-Test-1";
    private static File dir, share;
    private static int port;
    private static Process smbd;

    /**
     * Each test gets a fresh host and module instance; the server is shared by the whole class.
     */
    private final TestHost host = new TestHost("a");
    private final SmbModule smb = host.module("DraviVelSmb");
    private String id;

    @BeforeClass
    public static void startSamba() throws Exception {
        dir = Files.createTempDirectory("dravivel-smb").toFile();
        // Lets every user traverse the temp directory, which the share's owner needs in order to
        // reach the share.
        dir.setExecutable(true, false);
        share = new File(dir, "share");
        // Each of these directories is named by a path setting in the config below, under the same
        // temp directory.
        for (String d : "private share lock state cache pid ncalrpc local".split(" ")) new File(dir, d).mkdirs();
        // Binds port 0 to get a free loopback port, then closes the socket so smbd can bind it.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) { port = s.getLocalPort(); }
        // $D is replaced with the temp directory, so all state stays there. smbd listens on
        // loopback only, guests are never mapped, and the server accepts SMB2 or newer.
        String conf = ("[global]\nserver role = standalone server\nnetbios name = DRAVIVELTEST\nworkgroup = WORKGROUP\n"
                + "interfaces = 127.0.0.1\nbind interfaces only = yes\nsmb ports = " + port + "\ndisable netbios = yes\n"
                + "passdb backend = tdbsam:$D/private/passdb.tdb\nprivate dir = $D/private\nlock directory = $D/lock\n"
                + "state directory = $D/state\ncache directory = $D/cache\npid directory = $D/pid\nncalrpc dir = $D/ncalrpc\n"
                + "log level = 1\nusershare path =\nload printers = no\nprinting = bsd\nprintcap name = /dev/null\n"
                + "disable spoolss = yes\nsecurity = user\nmap to guest = never\nserver min protocol = SMB2_02\n"
                + "[share]\npath = $D/share\nread only = no\n").replace("$D", dir.getPath());
        File confFile = new File(dir, "smb.conf");
        Files.writeString(confFile.toPath(), conf);
        // The user is created only when id cannot find it, so repeated runs reuse the existing
        // account.
        if (run(null, "id", USER) != 0) run(null, "useradd", "--no-create-home", "--shell", "/usr/sbin/nologin", USER);
        // The share belongs to the test user, so files created over SMB can be written there.
        assertEquals(0, run(null, "chown", USER, share.getPath()));
        // smbpasswd -s reads the new password twice from standard input.
        assertEquals(0, run(PW + "\n" + PW + "\n", "smbpasswd", "-c", confFile.getPath(), "-s", "-a", USER));
        // In the foreground smbd stays this Process, so stopSamba can find its process group; its
        // output goes to smbd.log.
        smbd = new ProcessBuilder("/usr/sbin/smbd", "--foreground", "--debug-stdout", "-s", confFile.getPath())
                .redirectInput(new File("/dev/null")).redirectErrorStream(true)
                .redirectOutput(new File(dir, "smbd.log")).start();
        // The main looper is not set up yet here, so this polls without TestHost.await.
        for (long end = System.currentTimeMillis() + 20000; ; Thread.sleep(20)) {
            // Each failed connect asserts that smbd is still alive and that the 20-second limit
            // has not passed, then retries after 20 ms.
            try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) { break; } catch (Exception e) {
                assertTrue("smbd did not listen", smbd.isAlive() && System.currentTimeMillis() < end);
            }
        }
    }

    @AfterClass
    public static void stopSamba() throws Exception {
        // smbd leads its own process group: stop it and its children together.
        if (smbd != null) {
            // A negative pid sends the signal to the whole process group; after 10 seconds the
            // process is killed forcibly.
            run(null, "kill", "-TERM", "--", "-" + smbd.pid());
            if (!smbd.waitFor(10, TimeUnit.SECONDS)) smbd.destroyForcibly();
        }
        run(null, "rm", "-rf", dir.getPath());
    }

    /**
     * Writes the optional input and then closes standard input, so commands that read it see end
     * of stream. Output is discarded, and the exit code is returned.
     */
    private static int run(String input, String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        try (var in = p.getOutputStream()) { if (input != null) in.write(input.getBytes()); }
        return p.waitFor();
    }

    /**
     * Waits up to 10 seconds for the promise to settle, since the SMB calls complete
     * asynchronously.
     */
    private static TestHost.Result call(Consumer<TestHost.Result> method) throws InterruptedException {
        TestHost.Result r = new TestHost.Result();
        method.accept(r);
        assertTrue(TestHost.await(10000, () -> r.settled));
        return r;
    }

    /**
     * Starts from valid options for the test server; each name/value pair then overrides one, with
     * null stored as null, Integer as an int and anything else as a string.
     */
    private static WritableMap options(Object... pairs) {
        WritableMap m = Arguments.createMap();
        m.putString("host", "127.0.0.1");
        m.putInt("port", port);
        m.putString("share", "share");
        m.putString("username", USER);
        m.putString("password", PW);
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] == null) m.putNull((String) pairs[i]);
            else if (pairs[i + 1] instanceof Integer) m.putInt((String) pairs[i], (Integer) pairs[i + 1]);
            else m.putString((String) pairs[i], (String) pairs[i + 1]);
        }
        return m;
    }

    private String connect() throws InterruptedException {
        TestHost.Result r = call(p -> smb.connect(options(), p));
        assertNull(r.message, r.code);
        // Kept in id so that disconnect() runs after the test.
        return id = (String) r.value;
    }

    @After
    public void disconnect() throws InterruptedException {
        // Tests that disconnect themselves set id to null, so no second disconnect is made.
        if (id != null) call(p -> smb.disconnect(id, p));
    }

    /**
     * Writes a zero-filled file straight into the share on disk and sets its modification time,
     * without going through SMB.
     */
    private static File shareFile(String path, int size, long modified) throws Exception {
        File f = new File(share, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[size]);
        f.setLastModified(modified);
        return f;
    }

    private ReadableMap entry(ReadableArray list, String name) {
        for (int i = 0; i < list.size(); i++) if (list.getMap(i).getString("name").equals(name)) return list.getMap(i);
        return null;
    }

    private ReadableArray list(String path) throws InterruptedException {
        TestHost.Result r = call(p -> smb.listDirectory(id, path, p));
        assertNull(r.message, r.code);
        return (ReadableArray) r.value;
    }

    private ReadableMap done(String transferId) throws InterruptedException {
        assertTrue(TestHost.await(20000, () -> !transfers("smb:transferDone", transferId).isEmpty()));
        return transfers("smb:transferDone", transferId).get(0);
    }

    private List<ReadableMap> transfers(String event, String transferId) {
        List<ReadableMap> found = new ArrayList<>();
        for (ReadableMap m : host.events(event)) if (m.getString("transferId").equals(transferId)) found.add(m);
        return found;
    }

    @Test
    public void connectResolvesAnIdAndDisconnectResolves() throws Exception {
        // The id must match smb-, digits, a dash and one to four hex digits; the id itself is the
        // assertion message.
        assertTrue(connect(), id.matches("smb-\\d+-[0-9a-f]{1,4}"));
        assertNull(call(p -> smb.disconnect(id, p)).code);
        // Disconnecting an unknown id still resolves without an error code.
        assertNull(call(p -> smb.disconnect("smb-1-unknown", p)).code);
        // After the disconnect, the old id no longer has a connection.
        assertEquals("smb_not_connected", call(p -> smb.startDownload(id, "t", "x", "y", p)).code);
        // Already disconnected, so the @After method skips it.
        id = null;
    }

    @Test
    public void connectRejectsMissingOptionsWrongPasswordAndClosedPort() throws Exception {
        int closed;
        // The port was free and is now closed, so nothing listens there.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) { closed = s.getLocalPort(); }
        long open = connectedToServer();
        // Each variant drops one required option or gives a wrong password, share or port, and
        // each one must fail with the same code.
        for (WritableMap o : List.of(options("host", null), options("share", null), options("username", null),
                options("password", "wrong"), options("share", "missing"), options("port", closed))) {
            assertEquals(o.toString(), "smb_connect_failed", call(p -> smb.connect(o, p)).code);
        }
        // A failed connect leaves no socket to the server open.
        assertEquals(open, connectedToServer());
    }

    /** Established TCP connections on this machine whose remote end is the server's port. */
    private static long connectedToServer() throws Exception {
        // /proc/net/tcp shows ports as four uppercase hex digits after a colon; for example port
        // 445 is :01BD.
        String remote = String.format(":%04X", port);
        List<String> lines = new ArrayList<>(Files.readAllLines(new File("/proc/net/tcp").toPath()));
        lines.addAll(Files.readAllLines(new File("/proc/net/tcp6").toPath()));
        // Field 2 is the remote address and port, and state 01 is an established connection; the
        // header line never matches.
        return lines.stream().map(l -> l.trim().split("\\s+")).filter(f -> f[2].endsWith(remote) && f[3].equals("01")).count();
    }

    @Test
    public void listDirectoryGivesEntriesWithoutDotEntries() throws Exception {
        // The .123 in the timestamp checks that modifiedAt keeps millisecond precision.
        shareFile("listed/a.txt", 5, 1_600_000_000_123L);
        shareFile("listed/sub/b.bin", 7, 1_600_000_000_000L);
        connect();
        ReadableMap root = entry(list(""), "listed");
        assertTrue(root.getBoolean("isDirectory"));
        assertEquals("listed", root.getString("path"));
        ReadableArray sub = list("listed");
        // Exactly two entries means . and .. are not listed.
        assertEquals(2, sub.size());
        ReadableMap a = entry(sub, "a.txt");
        assertEquals("listed/a.txt", a.getString("path"));
        assertEquals(5, a.getDouble("size"), 0);
        assertFalse(a.getBoolean("isDirectory"));
        assertEquals(1_600_000_000_123L, a.getDouble("modifiedAt"), 0);
        assertTrue(entry(sub, "sub").getBoolean("isDirectory"));
        // Paths are relative to the share root and use forward slashes.
        assertEquals("listed/sub/b.bin", list("listed/sub").getMap(0).getString("path"));
    }

    @Test
    public void statGivesFileAndFolderAndNullWhenMissing() throws Exception {
        shareFile("stat/s.bin", 1234, 1_500_000_000_456L);
        connect();
        ReadableMap file = (ReadableMap) call(p -> smb.stat(id, "stat/s.bin", p)).value;
        assertEquals(1234, file.getDouble("size"), 0);
        assertFalse(file.getBoolean("isDirectory"));
        assertEquals(1_500_000_000_456L, file.getDouble("modifiedAt"), 0);
        assertTrue(((ReadableMap) call(p -> smb.stat(id, "stat", p)).value).getBoolean("isDirectory"));
        // A missing path resolves with a null value and no error code.
        TestHost.Result missing = call(p -> smb.stat(id, "stat/none.bin", p));
        assertNull(missing.code);
        assertNull(missing.value);
    }

    @Test
    public void createDirectoryShowsInTheList() throws Exception {
        connect();
        assertNull(call(p -> smb.createDirectory(id, "made", p)).code);
        assertTrue(new File(share, "made").isDirectory());
        assertTrue(entry(list(""), "made").getBoolean("isDirectory"));
    }

    @Test
    public void pathRulesTrimSlashesAcceptBackslashesAndBlankIsRoot() throws Exception {
        shareFile("rules/in/r.txt", 3, 1_600_000_000_000L);
        connect();
        // Leading and trailing slashes are trimmed and backslashes are accepted as separators;
        // each form must list the same file.
        for (String path : new String[] {"/rules/in/", "rules\\in", "\\rules\\in\\", "rules/in/"}) {
            assertEquals(path, "rules/in/r.txt", list(path).getMap(0).getString("path"));
        }
        for (String path : new String[] {"/rules/in/r.txt", "rules\\in\\r.txt"}) {
            assertEquals(3, ((ReadableMap) call(p -> smb.stat(id, path, p)).value).getDouble("size"), 0);
        }
        // A blank path and a lone slash both list the share root.
        assertNotNull(entry(list("  "), "rules"));
        assertNotNull(entry(list("/"), "rules"));
        assertNull(call(p -> smb.createDirectory(id, "/made2/", p)).code);
        assertTrue(new File(share, "made2").isDirectory());
    }

    @Test
    public void uploadThenDownloadMovesEqualBytesWithProgress() throws Exception {
        // 3 MiB plus 12,345 bytes, so the last chunk is a partial one.
        byte[] bytes = new byte[3 * 1048576 + 12345];
        new Random(7).nextBytes(bytes);
        File local = new File(dir, "local/up.bin"), back = new File(dir, "local/back/down.bin");
        Files.write(local.toPath(), bytes);
        connect();
        // The upload resolves at once; the transfer's result arrives later as a smb:transferDone
        // event.
        assertNull(call(p -> smb.startUpload(id, "up", local.getPath(), "/up.bin", bytes.length, p)).code);
        assertTrue(done("up").getBoolean("ok"));
        assertArrayEquals(bytes, Files.readAllBytes(new File(share, "up.bin").toPath()));
        assertNull(call(p -> smb.startDownload(id, "down", "up.bin", "file://" + back.getPath(), p)).code);
        assertTrue(done("down").getBoolean("ok"));
        assertArrayEquals(bytes, Files.readAllBytes(back.toPath()));
        for (String t : new String[] {"up", "down"}) {
            List<ReadableMap> progress = transfers("smb:progress", t);
            // Each transfer must report progress more than once, always increasing and ending at
            // the full size.
            assertTrue(progress.size() > 1);
            for (int i = 1; i < progress.size(); i++) {
                assertTrue(progress.get(i).getDouble("bytesDone") > progress.get(i - 1).getDouble("bytesDone"));
            }
            assertEquals(bytes.length, progress.get(progress.size() - 1).getDouble("bytesDone"), 0);
            // Only the download's progress events carry bytesTotal.
            assertEquals(t.equals("down"), progress.get(0).hasKey("bytesTotal"));
        }
        assertEquals(bytes.length, transfers("smb:progress", "down").get(0).getDouble("bytesTotal"), 0);
    }

    @Test
    public void transferRejectsUnknownConnectionAndReportsMissingRemoteFile() throws Exception {
        File local = new File(dir, "local/x.bin");
        // smb-0-0 was never issued, so both transfer directions are rejected before they start.
        assertEquals("smb_not_connected", call(p -> smb.startUpload("smb-0-0", "u", local.getPath(), "x.bin", 0, p)).code);
        assertEquals("smb_not_connected", call(p -> smb.startDownload("smb-0-0", "d", "x.bin", local.getPath(), p)).code);
        connect();
        // A download of a missing remote file still starts; the failure comes in the done event.
        assertNull(call(p -> smb.startDownload(id, "gone", "none/gone.bin", local.getPath(), p)).code);
        ReadableMap done = done("gone");
        assertFalse(done.getBoolean("ok"));
        assertNotNull(done.getString("error"));
        // The failed download reports done only once.
        assertEquals(1, host.events("smb:transferDone").size());
    }

    @Test
    public void cancelTransferDuringDownloadReportsCancelled() throws Exception {
        // setLength makes a 64 MiB file without writing its contents.
        try (RandomAccessFile big = new RandomAccessFile(new File(share, "big.bin"), "rw")) { big.setLength(64L << 20); }
        connect();
        // Plays JS cancelling as soon as the first progress event arrives, so the download is mid-way.
        host.context.setEventListener((name, data) -> {
            synchronized (host.events) { host.events.add(java.util.Map.entry(name, data)); }
            if (name.equals("smb:progress")) smb.cancelTransfer("big", new TestHost.Result());
        });
        assertNull(call(p -> smb.startDownload(id, "big", "big.bin", new File(dir, "local/big.bin").getPath(), p)).code);
        ReadableMap done = done("big");
        assertFalse(done.getBoolean("ok"));
        assertTrue(done.getBoolean("cancelled"));
        // Bounds the number of progress events, so the download must have stopped early.
        assertTrue(transfers("smb:progress", "big").size() < 64);
    }
}
