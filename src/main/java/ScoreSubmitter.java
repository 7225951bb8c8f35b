/*
 * Background thread that posts a small binary payload to RacingCanvas.serverUrl and applies the
 * reply. run builds the payload and shows a status line while sending. It then reads back a credit
 * change and a status string, closes each opened stream and the connection, and sets
 * RacingCanvas.submitDone whether or not the exchange succeeded.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class ScoreSubmitter extends Thread {

    private byte[] buildPayload() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        // Payload: build tag followed by the player info.
        dos.writeUTF(RacingCanvas.buildTag);
        // writeUTF prefixes each string with a two-byte length, so the body is two length-prefixed
        // strings.
        dos.writeUTF(RacingCanvas.textBuffer.toString());
        try {
            dos.close();
            baos.close();
        } catch (IOException e) {
            // In-memory stream close cannot fail in practice.
        }
        return baos.toByteArray();
    }

    public final void run() {
        HttpConnection hc = null;
        OutputStream os = null;
        InputStream is = null;
        DataInputStream dis = null;
        try {
            byte[] payload = buildPayload();
            RacingCanvas.submitStatus = RacingCanvas.helpLines[2];
            hc = (HttpConnection) Connector.open(RacingCanvas.serverUrl, Connector.READ_WRITE);
            hc.setRequestMethod("POST");
            hc.setRequestProperty("Content-Length", Integer.toString(payload.length));
            hc.setRequestProperty("connection", "close");
            os = hc.openOutputStream();
            os.write(payload);
            os.flush();
            is = hc.openInputStream();
            dis = new DataInputStream(is);
            // Reply order is an int credit change, then a UTF status string that replaces the
            // shown status.
            int creditChange = dis.readInt();
            RacingCanvas.submitStatus = dis.readUTF();
            // Credits never go below zero: 5 credits and a change of -8 give 0.
            RacingCanvas.setCredits(Math.max(RacingCanvas.credits + creditChange, 0));
        } catch (Exception e) {
            // Network or parsing failure should not interrupt the game.
        }
        // Closing runs innermost first, the data stream before its source, and the connection
        // last.
        if (dis != null) {
            try {
                dis.close();
            } catch (IOException e) {
                // Clean up only.
            }
        }
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                // Clean up only.
            }
        }
        if (os != null) {
            try {
                os.close();
            } catch (IOException e) {
                // Clean up only.
            }
        }
        if (hc != null) {
            try {
                hc.close();
            } catch (IOException e) {
                // Clean up only.
            }
        }
        RacingCanvas.submitDone = true;
    }
}
