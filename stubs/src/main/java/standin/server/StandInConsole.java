// Stand-in of the Paper server (not the real one): the console as a command sender.
package standin.server;

import net.kyori.adventure.text.Component;
import org.bukkit.command.ConsoleCommandSender;

/** Messages to the console print as {@code [CONSOLE] text}; the console holds every permission. */
public final class StandInConsole implements ConsoleCommandSender {
    private final Output output;

    StandInConsole(Output output) {
        this.output = output;
    }

    @Override
    public void sendMessage(String message) {
        output.print(getName(), null, message);
    }

    @Override
    public void sendMessage(Component message) {
        output.print(getName(), null, Output.plain(message));
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean hasPermission(String name) {
        return true;
    }

    @Override
    public boolean isOp() {
        return true;
    }
}
