// Stand-in server: the console sender; an operator with every permission whose messages are recorded.
package standin;

public final class StandInConsole extends StandInSender {
    StandInConsole(StandInServer server) {
        super(server, "Console");
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean hasPermission(String node) {
        return true;
    }

    @Override
    public boolean isOp() {
        return true;
    }
}
