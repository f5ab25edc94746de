package t3.dataman.gui.megashell;

/**
 * What one command printed in the shell, and the shell's status after it.
 */
public class ShellOutput {

    /**
     * Holds the text as given, with no copying or null check.
     */
    private final String text;
    private final ShellStatus shellStatus;

    /**
     * Compare statuses with equals, which ignores the success flag.
     */
    public ShellOutput(String text, ShellStatus shellStatus) {
        this.text = text;
        this.shellStatus = shellStatus;
    }

    /**
     * @return standard output and error of the command
     */
    public String getText() {
        return text;
    }

    public ShellStatus getShellStatus() {
        return shellStatus;
    }
}
