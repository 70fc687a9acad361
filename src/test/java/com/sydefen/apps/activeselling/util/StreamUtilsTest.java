/*
 * Checks that readStream ends every line with a single newline, turning CRLF into LF and closing
 * an unterminated last line, and that its flag makes it unzip gzip input first.
 */
package com.sydefen.apps.activeselling.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

public class StreamUtilsTest {
    @Test
    public void readsPlainAndGzippedBodies() throws Exception {
        byte[] body = "{\"A\":1}\r\n{\"B\":2}".getBytes("UTF-8");
        assertEquals("{\"A\":1}\n{\"B\":2}\n", StreamUtils.readStream(new ByteArrayInputStream(body), false));

        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        // Closing the gzip stream writes its trailer before the bytes are read back.
        try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
            out.write(body);
        }
        assertEquals("{\"A\":1}\n{\"B\":2}\n", StreamUtils.readStream(new ByteArrayInputStream(zipped.toByteArray()), true));
    }
}
