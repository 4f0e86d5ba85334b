package app.commands;

/**
 * Builds the shell commands that the app sends to the Pi.
 */
public class CommandBuilder {

    public CommandBuilder(int mode) {
    }

    /**
     * raspistill command line for one photo: flips, size, quality, timeout in ms (left out when not
     * positive) and the output path, quoted for the remote shell.
     */
    public String buildCommand(boolean flipH, boolean flipV, int width, int height, int quality, int timeout, String path) {
        String cmd = "/opt/vc/bin/raspistill";
        if (flipH)
            cmd += " -hf";
        if (flipV)
            cmd += " -vf";
        cmd += " -w " + width + " -h " + height + " -q " + quality;
        if (timeout > 0)
            cmd += " -t " + timeout;
        return cmd + " -o '" + path.replace("'", "'\\''") + "'";
    }
}
