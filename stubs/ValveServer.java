// Stand-in for Valve's master server and for a Source or GoldSource game server on UDP, for the
// tests and the example:
//   java stubs/ValveServer.java master PORT GAMEPORT...   names 127.0.0.1 with each GAMEPORT
//   java stubs/ValveServer.java PORT DATAFILE             answers A2S_INFO, A2S_PLAYER, A2S_RULES
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class ValveServer
{
    public static void main(String[] args) throws IOException
    {
        boolean master = args[0].equals("master");
        List<String> lines = master ? null : Files.readAllLines(Path.of(args[1]));

        try (DatagramSocket socket = new DatagramSocket(Integer.parseInt(args[master ? 1 : 0]),
            InetAddress.getLoopbackAddress()))
        {
            System.out.println("Listening on UDP " + socket.getLocalSocketAddress());
            byte[] request = new byte[1400];

            for (;;)
            {
                DatagramPacket packet = new DatagramPacket(request, request.length);
                socket.receive(packet);
                ByteBuffer reply = ByteBuffer.allocate(1400).order(ByteOrder.LITTLE_ENDIAN);
                reply.putInt(-1);

                // Every master request gets all GAMEPORTs in one reply, whatever region, filter or
                // seed address it carries; Valve's master server answers in batches that continue
                // from the seed.
                if (master && request[0] == 0x31)
                {
                    reply.put((byte)0x66).put((byte)0x0A).order(ByteOrder.BIG_ENDIAN);

                    for (int i = 2; i < args.length; i++)
                    {
                        reply.put(new byte[] {127, 0, 0, 1}).putShort((short)Integer.parseInt(args[i]));
                    }

                    reply.put(new byte[6]);
                }
                else if (!master && request[4] == 'T')
                {
                    reply.put((byte)0x49).put((byte)17);
                    putString(reply, value(lines, "name"));
                    putString(reply, value(lines, "map"));
                    putString(reply, "stand-in");
                    putString(reply, value(lines, "gameMode"));
                    reply.putShort((short)0).put((byte)values(lines, "player").size());
                    reply.put((byte)Integer.parseInt(value(lines, "maxPlayers")));
                    reply.put(new byte[] {0, 'd', 'l', 0, 0});
                    putString(reply, value(lines, "version"));
                }
                else if (!master && request[4] == 'U')
                {
                    // Player and rule requests are answered at once, whatever challenge they
                    // carry; a real Source server first replies with a challenge number that the
                    // client must send back.
                    List<String> players = values(lines, "player");
                    reply.put((byte)0x44).put((byte)players.size());

                    for (int i = 0; i < players.size(); i++)
                    {
                        String[] player = players.get(i).split(",");
                        reply.put((byte)i);
                        putString(reply, player[0]);
                        reply.putInt(Integer.parseInt(player[4])).putFloat(60f);
                    }
                }
                else if (!master && request[4] == 'V')
                {
                    List<String> rules = values(lines, "rule");
                    reply.put((byte)0x45).putShort((short)rules.size());

                    for (String rule: rules)
                    {
                        putString(reply, rule.substring(0, rule.indexOf('=')));
                        putString(reply, rule.substring(rule.indexOf('=') + 1));
                    }
                }
                else
                {
                    continue;
                }

                socket.send(new DatagramPacket(Arrays.copyOf(reply.array(), reply.position()), reply.position(),
                    packet.getSocketAddress()));
            }
        }
    }

    private static List<String> values(List<String> lines, String key)
    {
        return lines.stream().filter(line -> line.startsWith(key + "="))
            .map(line -> line.substring(key.length() + 1)).collect(Collectors.toList());
    }

    private static String value(List<String> lines, String key)
    {
        return values(lines, key).get(0);
    }

    private static void putString(ByteBuffer buff, String value)
    {
        buff.put(value.getBytes(StandardCharsets.UTF_8)).put((byte)0);
    }
}
