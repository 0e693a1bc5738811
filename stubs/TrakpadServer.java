// Stand-in for the computer's server program, which cannot be had here.
// Answers trakpad-ack with its name and prints the gestures that it gets.
// Run: java stubs/TrakpadServer.java [name]   (stubs/run.sh runs it as a second host)
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class TrakpadServer {
    public static void main(String[] args) throws Exception {
        String name = args.length > 0 ? args[0] : InetAddress.getLocalHost().getHostName();
        DatagramSocket socket = new DatagramSocket(18256);
        float x = 0, y = 0;
        System.out.println(name + " listens on UDP 18256");
        while (true) {
            DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
            socket.receive(packet);
            String message = new String(packet.getData(), 0, packet.getLength()).trim();
            InetAddress sender = packet.getAddress();
            if (message.startsWith("trakpad-ack")) {
                byte[] answer = name.getBytes();
                socket.send(new DatagramPacket(answer, answer.length, sender, 18256));
                System.out.println("answered " + message + " from " + sender.getHostAddress());
            } else if (message.equals("tap") || message.equals("2tap")) {
                System.out.println(message + ": " + (message.equals("tap") ? "click" : "two-finger click") + " at " + x + " " + y);
            } else {
                String[] move = message.split(" ");
                if (move.length == 3) {
                    x += Float.parseFloat(move[0]);
                    y += Float.parseFloat(move[1]);
                    System.out.println(message + ": pointer at " + x + " " + y);
                } else {
                    System.out.println(message);
                }
            }
        }
    }
}
