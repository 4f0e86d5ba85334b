// A stand-in for a Raspberry Pi, for tests: an SSH server (Apache MINA SSHD) on 127.0.0.1 with password
// and public-key login, SFTP over the real file system from the Pi user's home, and exec and shell channels
// run by bash in that home, with the stand-in programs of stubs/pi/bin first on PATH. The Pi-only paths the
// app names (/opt/vc/bin/vcgencmd, /sbin/reboot, /sys/class/gpio, ...) are rewritten to those programs and
// to the stand-in's state folder. See stubs/pi/README.md.
package pi;

import java.io.*;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.*;
import java.util.stream.*;

import org.apache.sshd.common.config.keys.AuthorizedKeyEntry;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.config.keys.PublicKeyEntryResolver;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystem;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

public final class PiServer implements AutoCloseable {
    private static final String USER = "pi", PASSWORD = "raspberry", SUDO_PASSWORD = "raspberry";
    private static final Map<String, String> PIN_FILES = Map.of("direction", "in", "value", "0", "edge", "none", "active_low", "0");

    private final Path root, home, state, bin;
    private final Pattern programs, sysPaths;
    private final List<PublicKey> keys = new CopyOnWriteArrayList<>();
    private final List<String> commands = new CopyOnWriteArrayList<>();
    private final SshServer sshd = SshServer.setUpDefaultServer();

    /** Starts a stand-in Pi with a fresh home and state in a new temporary folder. */
    public static PiServer start() throws IOException { return new PiServer(); }

    private PiServer() throws IOException {
        bin = Paths.get(System.getProperty("pi.bin", "stubs/pi/bin")).toAbsolutePath().normalize();
        if (!Files.isDirectory(bin))
            throw new IOException("stand-in Pi programs not found: " + bin + " (set -Dpi.bin)");
        root = Files.createTempDirectory("pi").toRealPath();
        home = Files.createDirectories(root.resolve("home"));
        state = Files.createDirectories(root.resolve("state"));
        for (String folder : new String[] {"sys/class/gpio", "sys/class/thermal/thermal_zone0", "sys/devices/system/cpu/cpu0/cpufreq", "disk"})
            Files.createDirectories(state.resolve(folder));
        Files.writeString(state.resolve("sys/class/gpio/export"), "");
        Files.writeString(state.resolve("sys/class/gpio/unexport"), "");
        Files.writeString(state.resolve("disk/readme.txt"), "A file on the stand-in disk /dev/sda1.\n");
        String names;
        try (Stream<Path> files = Files.list(bin)) {
            names = files.map(f -> Pattern.quote(f.getFileName().toString())).collect(Collectors.joining("|"));
        }
        programs = Pattern.compile("(?<![\\w./~-])(?:/opt/vc/bin|/usr/local/s?bin|/usr/s?bin|/s?bin)/(" + names + ")(?![\\w.-])");
        sysPaths = Pattern.compile("(?<![\\w./~-])(?=/sys/(?:class/gpio|class/thermal/thermal_zone0"
                + "|devices/system/cpu/cpu0/cpufreq)(?![\\w.-]))");
        sync();

        sshd.setHost("127.0.0.1");
        sshd.setPort(0);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        sshd.setPasswordAuthenticator((user, password, session) -> USER.equals(user) && PASSWORD.equals(password));
        sshd.setPublickeyAuthenticator((user, key, session) ->
                USER.equals(user) && keys.stream().anyMatch(k -> KeyUtils.compareKeys(k, key)));
        sshd.setKeyboardInteractiveAuthenticator(null);
        sshd.setCommandFactory((channel, command) -> new Bash(command));
        sshd.setShellFactory(channel -> new Bash(null));
        sshd.setSubsystemFactories(List.of(new SftpSubsystemFactory() {
            @Override public Command createSubsystem(ChannelSession channel) {
                return new SftpSubsystem(channel, this) {
                    @Override public Path getDefaultDirectory() { return home; }
                };
            }
        }));
        sshd.start();
    }

    public int port() { return ((InetSocketAddress) sshd.getBoundAddresses().iterator().next()).getPort(); }
    public String user() { return USER; }
    public String password() { return PASSWORD; }
    /** The Pi user's home: the cwd and HOME of every command, and SFTP's first folder. */
    public Path home() { return home; }
    /** The stand-in device state: sys/class/gpio, requests (reboot, halt, ...), disk, mounted. */
    public Path state() { return state; }

    /** Accepts public-key login with the key(s) of this OpenSSH public key file. */
    public void authorizeKey(Path publicKeyFile) {
        try {
            keys.addAll(PublicKeyEntry.resolvePublicKeyEntries(null,
                    AuthorizedKeyEntry.readAuthorizedKeys(publicKeyFile), PublicKeyEntryResolver.FAILING));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Every exec command and every shell input line received so far, in order, as sent. */
    public List<String> commands() { return new ArrayList<>(commands); }

    @Override
    public void close() throws IOException {
        sshd.stop(true);
        try (Stream<Path> files = Files.walk(root)) {
            files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        } catch (UncheckedIOException e) {
            // a command still ending renamed a file meanwhile: what is left stays in the temp folder
        }
    }

    /** Points the Pi-only programs and paths of a command line at the stand-ins. */
    private String rewrite(String line) {
        String s = programs.matcher(line).replaceAll(m -> Matcher.quoteReplacement(bin.resolve(m.group(1)).toString()));
        return sysPaths.matcher(s).replaceAll(Matcher.quoteReplacement(state.toString()));
    }

    /** Does what the Pi's kernel would: exports and unexports pins, and keeps the CPU figures up to date. */
    private synchronized void sync() {
        try {
            Path gpio = state.resolve("sys/class/gpio");
            for (String file : new String[] {"export", "unexport"}) {
                for (String n : Files.readString(gpio.resolve(file)).trim().split("\\s+")) {
                    Path pin = gpio.resolve("gpio" + n);
                    if (!n.matches("\\d+") || file.equals("export") == Files.exists(pin)) continue; // new or existing pins only
                    if (file.equals("export")) Files.createDirectories(pin);
                    for (Map.Entry<String, String> f : PIN_FILES.entrySet())
                        if (file.equals("export")) Files.writeString(pin.resolve(f.getKey()), f.getValue() + "\n");
                        else Files.deleteIfExists(pin.resolve(f.getKey()));
                    if (file.equals("unexport")) Files.delete(pin);
                }
                Files.writeString(gpio.resolve(file), "");
            }
            replace(state.resolve("sys/class/thermal/thermal_zone0/temp"), temperature() + "\n");
            replace(state.resolve("sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq"), frequency() + "\n");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Writes a whole new file in one step, so that commands running meanwhile never read it half written. */
    private static void replace(Path file, String text) throws IOException {
        Path next = Files.writeString(file.resolveSibling(file.getFileName() + ".next"), text);
        Files.move(next, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING, java.nio.file.StandardCopyOption.ATOMIC_MOVE);
    }

    /** This machine's CPU temperature in m°C, or else one that follows its 15-minute load: 40 °C idle to 70 °C busy. */
    private static String temperature() {
        String real = read("/sys/class/thermal/thermal_zone0/temp"), load = read("/proc/loadavg");
        double busy = load == null ? 0.2 : Double.parseDouble(load.split(" ")[2]) / Runtime.getRuntime().availableProcessors();
        return real != null ? real : String.valueOf(40000 + Math.round(30000 * Math.min(1, busy)));
    }

    /** This machine's CPU clock in kHz (cpufreq, or /proc/cpuinfo), or else a Pi 4's 1.5 GHz. */
    private static String frequency() {
        String real = read("/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq"), info = read("/proc/cpuinfo");
        Matcher mhz = Pattern.compile("cpu MHz\\s*: ([\\d.]+)").matcher(info == null ? "" : info);
        return real != null ? real : mhz.find() ? String.valueOf(Math.round(1000 * Double.parseDouble(mhz.group(1)))) : "1500000";
    }

    private static String read(String file) {
        try {
            return Files.readString(Paths.get(file)).trim();
        } catch (IOException e) {
            return null;
        }
    }

    /** An exec command (bash -c) or, for a null command, an interactive shell (bash -i without a tty). */
    private final class Bash implements Command {
        private final String command;
        private InputStream in;
        private OutputStream out, err;
        private ExitCallback exit;
        private Process process;

        Bash(String command) { this.command = command; }

        @Override public void setInputStream(InputStream in) { this.in = in; }
        @Override public void setOutputStream(OutputStream out) { this.out = out; }
        @Override public void setErrorStream(OutputStream err) { this.err = err; }
        @Override public void setExitCallback(ExitCallback exit) { this.exit = exit; }

        @Override
        public void start(ChannelSession channel, Environment env) throws IOException {
            ProcessBuilder builder = command != null ? new ProcessBuilder("bash", "-c", rewrite(command))
                    : new ProcessBuilder("bash", "--norc", "--noediting", "-i");
            if (command != null) commands.add(command);
            sync();
            Map<String, String> vars = builder.directory(home.toFile()).environment();
            vars.putAll(env.getEnv());
            vars.put("HOME", home.toString());
            vars.put("USER", USER);
            vars.put("LOGNAME", USER);
            vars.put("SHELL", "/bin/bash");
            vars.put("PATH", bin + File.pathSeparator + System.getenv("PATH"));
            vars.put("PI_STATE", state.toString());
            vars.put("PI_SUDO_PASSWORD", SUDO_PASSWORD);
            if (command == null) {
                // No tty: bash's job-control warnings go nowhere; from the first prompt on, stderr joins stdout.
                vars.put("PS1", "pi@raspberrypi:\\w $ ");
                vars.put("PROMPT_COMMAND", "exec 2>&1; unset PROMPT_COMMAND");
                builder.redirectError(ProcessBuilder.Redirect.DISCARD);
            }
            process = builder.start();
            Thread stdout = thread(() -> copy(process.getInputStream(), out, command == null));
            Thread stderr = thread(() -> copy(process.getErrorStream(), err, false));
            thread(() -> {
                if (command == null) type();
                else copy(in, process.getOutputStream(), false);
                process.getOutputStream().close();
            });
            thread(() -> {
                int code = process.waitFor();
                stdout.join();
                stderr.join();
                sync();
                exit.onExit(code);
            });
        }

        /** Passes the terminal's input to the shell a line at a time, as a terminal in line mode does. */
        private void type() throws IOException {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int b, last = 0, escape = 0;
            while ((b = in.read()) >= 0) {
                int previous = last;
                last = b;
                if (escape == 1) escape = (b == '[' || b == 'O') ? 2 : 0;
                else if (escape == 2) escape = (b >= 0x40 && b <= 0x7e) ? 0 : 2;
                else if (b == 27) escape = 1;
                else if (b == '\n' && previous == '\r') continue;
                else if (b == '\r' || b == '\n') {
                    String sent = line.toString(StandardCharsets.UTF_8);
                    line.reset();
                    commands.add(sent);
                    write(out, (sent + "\n").getBytes(StandardCharsets.UTF_8));
                    sync();
                    process.getOutputStream().write((rewrite(sent) + "\n").getBytes(StandardCharsets.UTF_8));
                    process.getOutputStream().flush();
                } else if (b == 3) {
                    line.reset();
                    write(out, "^C\n".getBytes(StandardCharsets.UTF_8));
                    process.descendants().forEach(ProcessHandle::destroy);
                } else if (b == 4) {
                    if (line.size() == 0) return;
                } else if (b == 8 || b == 127) {
                    String text = line.toString(StandardCharsets.UTF_8);
                    line.reset();
                    line.writeBytes(text.substring(0, Math.max(0, text.length() - 1)).getBytes(StandardCharsets.UTF_8));
                } else if (b == '\t' || b >= 32) {
                    line.write(b);
                }
            }
        }

        @Override
        public void destroy(ChannelSession channel) {
            if (process != null) {
                process.descendants().forEach(ProcessHandle::destroyForcibly);
                process.destroyForcibly();
            }
        }
    }

    private interface Job { void run() throws Exception; }

    private static Thread thread(Job job) {
        Thread thread = new Thread(() -> {
            try {
                job.run();
            } catch (Exception e) {
                // The channel or the process ended first.
            }
        }, "pi-stand-in");
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    /** Copies a stream; for a shell, without what bash says when it finds no tty to reset after a Ctrl-C. */
    private static void copy(InputStream from, OutputStream to, boolean shell) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = from.read(buffer)) >= 0; ) {
            byte[] bytes = Arrays.copyOf(buffer, n);
            if (shell) bytes = new String(bytes, StandardCharsets.ISO_8859_1)
                    .replaceAll("bash: \\[\\d+: \\d+ \\(\\d+\\)\\] tcsetattr: [^\n]*\n", "").getBytes(StandardCharsets.ISO_8859_1);
            write(to, bytes);
        }
    }

    private static void write(OutputStream to, byte[] bytes) throws IOException {
        synchronized (to) {
            to.write(bytes);
            to.flush();
        }
    }
}
