// Stand-in server: a command sender whose messages are recorded and printed; the console and players extend it.
package standin;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.command.CommandSender;

abstract class StandInSender implements CommandSender {
    final StandInServer server;
    private final String label;
    private final List<String> messages = new ArrayList<>();

    StandInSender(StandInServer server, String label) {
        this.server = server;
        this.label = label;
    }

    @Override
    public void sendMessage(String message) {
        // Unlike a real server's senders, every message is kept for messages() to return.
        synchronized (messages) {
            messages.add(message);
        }
        server.echo("[" + label + "] " + message);
    }

    public List<String> messages() {
        synchronized (messages) {
            return new ArrayList<>(messages);
        }
    }

    public void clearMessages() {
        synchronized (messages) {
            messages.clear();
        }
    }
}
