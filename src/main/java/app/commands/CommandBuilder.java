package app.commands;

import app.ui2.CaptureClickListener;

/**
 * Builds the shell commands that the app sends to the Pi.
 */
public class CommandBuilder {

    public CommandBuilder(int mode) {
    }

    /**
     * raspistill command line for one photo, built like CaptureClickListener's raspivid line:
     * flips, size, quality, timeout in ms (left out when not positive), the encoding named by the
     * path's extension, and the output path, quoted for the remote shell.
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
        if (path.lastIndexOf('.') > path.lastIndexOf('/'))
            cmd += " -e " + path.substring(path.lastIndexOf('.') + 1);
        return cmd + " -o " + CaptureClickListener.shellQuote(path);
    }
}
