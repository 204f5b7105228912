package com.valroto.android.foxadhd.data;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;

/**
 * Writes caption text to a file by mimetype: subrip is copied as is, text/srt is rewritten into
 * numbered SRT entries, and any other type writes nothing.
 */
public class CaptionTransformer {
    public static final String UTF16_BOM = "\ufeff";

    private final String mimetype;

    // Used for the SRT format
    private int state = 0;
    /**
     * The state and counter are fields, so one instance numbers captions across one stream only;
     * reusing it carries on the numbering.
     */
    private int count = 1;

    public CaptionTransformer(String mimetype) {
        this.mimetype = mimetype;
    }

    public void saveToFile(BufferedReader br, BufferedWriter bw) throws IOException {

        if ("application/x-subrip".equals(mimetype)) {
            // Copy characters directly into the file.
            char[] data = new char[1024];
            int n;
            while ((n = br.read(data)) != -1) {
                bw.write(data, 0, n);
            }

        } else if ("text/srt".equals(mimetype)) {
            // Rewrite the lines into SRT captions

            String line;
            boolean proceed;
            while ((line = br.readLine()) != null) {
                proceed = false;

                switch (state) {
                    // State 0 runs once for the first line, then falls through into state 1 with
                    // no break.
                    case 0:
                        // Strip a leading byte order mark so the first line parses.
                        if (line.startsWith(UTF16_BOM)) {
                            line = line.substring(1);
                        }
                        state = 1;

                    case 1:
                        // Allow parsing the first caption line on this pass.
                        // It requires editing the possibly fixed line from state 0.
                        // A blank line between entries starts no caption.
                        proceed = !line.trim().isEmpty();
                        break;

                    case 2:
                        // Copy line directly into file.
                        bw.write(line);
                        bw.newLine();

                        // Exit state if this is the end of a caption entry.
                        if (line.trim().isEmpty()) {
                            state = 1;
                        }
                        break;
                }

                // If previous case just fixed line for BOM or we are on a new line,
                // parse it into the SRT formatting.
                if (proceed) {
                    // Put numbers preceding caption lines according the SRT specification.
                    bw.write(String.valueOf(count++));
                    bw.newLine();

                    // Turn the first comma into the SRT arrow and the decimal points into commas.
                    line = line.replaceFirst(",", " --> ")
                            .replaceFirst("\\.", ",")
                            .replaceFirst("\\.", ",");

                    // Progress to captions state.
                    bw.write(line);
                    bw.newLine();
                    state = 2;
                }
            }
        }
    }
}
