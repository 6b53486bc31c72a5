package jq;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import com.iplay.jewelq2.JewelQuest2;

// The lobby client. Each command is one HTTP GET to the JAD's PCS-Game-Lobby-URI:
//   <uri>?cmd=<command>&param=<param>&score=<ScoreScreen.finalScore>&name=<name>&opponent=<opponent>
// The answer is plain text, a line each: "mode <n>", "status <text>", "top <score> <name>" for
// the best scores, best first, and "rank <rank> <score> <name>" for the player's own entry.
public final class ActionThread extends Thread {

    // Scores as the score table draws them
    public static final class Table {
        /**
         * Entries filled so far; add writes at this index, so it must stay below 5.
         */
        public int count;
        // The player's entry in names and scores, -1 for none
        public int index = -1;
        public String rank;
        public String[] names = new String[5];
        public int[] scores = new int[5];
    }

    // The mode the lobby gives the game; GameScreen's name entry reads it
    public static int actionMode;
    public static StringBuffer statusText = new StringBuffer();
    public static Table results = new Table();
    public static Table playerResult = new Table();
    // The name the last score was submitted under
    public static String resultName = "";

    // The last command, whether it still runs, and whether the lobby could not be reached
    static int command;
    static volatile boolean running;
    static boolean failed;

    private final String name;
    private final String opponent;
    private final int param;

    public ActionThread(int command, String name, String opponent, int param) {
        // The command is static, so a later ActionThread replaces it, and run sends whichever was
        // set last, not one kept per thread.
        ActionThread.command = command;
        // Set here rather than in run, so the wait state sees the request as running before the
        // thread starts.
        running = true;
        this.name = name;
        this.opponent = opponent;
        this.param = param;
    }

    public static void clearResults() {
        results.count = 0;
        playerResult.count = 0;
        playerResult.index = -1;
    }

    public void run() {
        HttpConnection connection = null;
        InputStream in = null;
        try {
            // With no such property the buffer cannot be built; the exception is caught below, and
            // the run counts as failed.
            StringBuffer url = new StringBuffer(JewelQuest2.midlet.getAppProperty("PCS-Game-Lobby-URI"));
            url.append("?cmd=").append(command).append("&param=").append(param);
            url.append("&score=").append(ScoreScreen.finalScore).append("&name=");
            encode(url, name);
            url.append("&opponent=");
            encode(url, opponent);
            connection = (HttpConnection) Connector.open(url.toString());
            // Any status other than 200 is handled like a network error.
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new IOException();
            }
            in = connection.openInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The whole answer is collected before decoding, so a UTF-8 character is never split
            // between reads.
            for (int b = in.read(); b >= 0; b = in.read()) {
                out.write(b);
            }
            // read clears both tables first; if it throws partway, the tables keep what was parsed
            // so far.
            read(new String(out.toByteArray(), "UTF-8"));
            // Only command 14 records the name, and only when the answer was read without an
            // exception.
            if (command == 14) {
                resultName = name;
            }
            failed = false;
        } catch (Exception e) {
            // Any exception, a malformed answer included, replaces the status with text 76.
            failed = true;
            statusText.setLength(0);
            statusText.append(GameDisplay.font.getString(76));
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (connection != null) {
                    connection.close();
                }
            } catch (IOException e) {
            }
        }
        // Cleared on success and on failure alike; state 45 waits for this.
        running = false;
    }

    // Appends text as a URL query value: letters and digits as they are, other bytes of its UTF-8 as %XX
    private static void encode(StringBuffer url, String text) throws IOException {
        if (text == null) {
            return;
        }
        byte[] bytes = text.getBytes("UTF-8");
        for (int i = 0; i < bytes.length; i++) {
            // Masked so that bytes from 0x80 up index the hex digits as 8 to F rather than going
            // negative.
            int b = bytes[i] & 0xFF;
            if ((b >= '0' && b <= '9') || (b >= 'A' && b <= 'Z') || (b >= 'a' && b <= 'z')) {
                url.append((char) b);
            } else {
                url.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
            }
        }
    }

    /**
     * Lines end at '\n' only; lines without a space and unknown keys are skipped, and "top" lines
     * after the fifth are dropped.
     */
    private static void read(String answer) {
        clearResults();
        int start = 0;
        while (start < answer.length()) {
            int end = answer.indexOf('\n', start);
            if (end < 0) {
                end = answer.length();
            }
            String line = answer.substring(start, end);
            start = end + 1;
            int space = line.indexOf(' ');
            if (space < 0) {
                continue;
            }
            String key = line.substring(0, space);
            String value = line.substring(space + 1);
            if (key.equals("mode")) {
                // A value that is not a number throws, and the whole run counts as failed.
                actionMode = Integer.parseInt(value);
            } else if (key.equals("status")) {
                statusText.setLength(0);
                statusText.append(value);
            } else if (key.equals("top") && results.count < results.names.length) {
                add(results, value);
            } else if (key.equals("rank")) {
                // The value needs two spaces, "<rank> <score> <name>"; with fewer, substring
                // throws and the run fails.
                space = value.indexOf(' ');
                playerResult.rank = value.substring(0, space);
                add(playerResult, value.substring(space + 1));
                // The player's table holds only the player's own entry, so it is always at 0.
                playerResult.index = 0;
            }
        }
    }

    // Adds "<score> <name>" to the table
    private static void add(Table table, String value) {
        int space = value.indexOf(' ');
        table.scores[table.count] = Integer.parseInt(value.substring(0, space));
        table.names[table.count] = value.substring(space + 1);
        table.count++;
    }
}
