/*
 * Checks the multipart/form-data parser on a fixed body with one text field and two files. The
 * files are either saved into a temporary folder under their own names or held in memory. Further
 * cases cover an empty file field, non-ASCII content and refused input. UploadThread runs the same
 * parse on its own thread and is started and joined before its results are read.
 */
package beldetia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Multipart uploads parsed into a folder or into memory.
 */
@SuppressWarnings({"deprecation", "removal"})
class HttpStreamToFileTest {

    // Each part opens with --XyZ and the body closes with --XyZ--.
    private static final String TYPE = "multipart/form-data; boundary=XyZ";
    // ISO-8859-1 maps each character to one byte, so BODY.length is the content length. The first
    // file name is a Windows path, and only its last part, a.smi, is expected on disk.
    private static final byte[] BODY = ("--XyZ\r\nContent-Disposition: form-data; name=\"title\"\r\n\r\nmy upload\r\n"
            + "--XyZ\r\nContent-Disposition: form-data; name=\"f1\"; filename=\"C:\\dir\\a.smi\"\r\n"
            + "Content-Type: text/plain\r\n\r\nCCO ethanol\nc1ccccc1\r\n"
            + "--XyZ\r\nContent-Disposition: form-data; name=\"f2\"; filename=\"b.mol\"\r\n\r\nsecond file\r\n"
            + "--XyZ--\r\n").getBytes(StandardCharsets.ISO_8859_1);

    @TempDir
    Path dir;

    @Test
    void uploadOfTwoFilesIsSavedInAFolderUnderTheirOwnNames() throws Exception {
        UploadThread upload = new UploadThread();
        upload.setParams(TYPE, BODY.length, new ByteArrayInputStream(BODY), dir.toString());
        upload.start();
        // Joining before reading ensures the whole body has been parsed.
        upload.join();

        assertTrue(upload.getSuccess());
        assertEquals(100, upload.getPercent());
        assertEquals("my upload", upload.getParameter("title"));
        assertEquals("CCO ethanol\nc1ccccc1", Files.readString(dir.resolve("a.smi")));
        assertEquals("second file", Files.readString(dir.resolve("b.mol")));
    }

    @Test
    void partsAreDescribedByTheirParameterNames() throws IOException {
        HttpStreamToFile inFolder = new HttpStreamToFile(TYPE, BODY.length, new ByteArrayInputStream(BODY), dir.toString());
        inFolder.readAndSaveRequest();
        assertEquals("b.mol", inFolder.getFileNameByParam("f2"));
        assertEquals(dir.resolve("a.smi").toFile(), inFolder.getFile("f1"));
        // "CCO ethanol\nc1ccccc1" is 11 + 1 + 8 = 20 bytes. The CR LF before the next boundary is
        // not part of the file, and "second file" is likewise 11.
        assertEquals(20, inFolder.getFileSize("f1"));
        assertEquals(11, inFolder.getFileSize("f2"));
        assertEquals("text/plain", inFolder.getContentType("f1"));
        // f2 has no Content-Type header, so the default is expected.
        assertEquals("application/octet-stream", inFolder.getContentType("f2"));

        // without a folder the content stays in memory: that of the last file
        HttpStreamToFile inMemory = new HttpStreamToFile(TYPE, BODY.length, new ByteArrayInputStream(BODY));
        inMemory.readAndSaveRequest();
        assertEquals("second file", inMemory.getFileContent());
        assertEquals("a.smi", inMemory.getOldFileName("f1"));
        // Nothing is written to disk in memory mode, so no file is given back.
        assertNull(inMemory.getFile("f1"));
    }

    @Test
    void uploadToMemoryKeepsNonAsciiText() throws IOException {
        // The content is encoded as UTF-8 and must come back as the same string. The CR LF inside
        // it is kept; only the one before the boundary is dropped.
        byte[] body = ("--XyZ\r\nContent-Disposition: form-data; name=\"f\"; filename=\"t.txt\"\r\n\r\n"
                + "caf\u00e9 \u263a\r\nna\u00efve\r\n--XyZ--\r\n").getBytes(StandardCharsets.UTF_8);
        HttpStreamToFile inMemory = new HttpStreamToFile(TYPE, body.length, new ByteArrayInputStream(body));
        inMemory.readAndSaveRequest();
        assertEquals("caf\u00e9 \u263a\r\nna\u00efve", inMemory.getFileContent());
    }

    @Test
    void uploadToMemoryTakesAnEmptyFileField() throws IOException {
        // The file field has an empty name and empty content, yet the text field after it must
        // still be read.
        byte[] body = ("--XyZ\r\nContent-Disposition: form-data; name=\"f\"; filename=\"\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n\r\n"
                + "--XyZ\r\nContent-Disposition: form-data; name=\"title\"\r\n\r\nmy upload\r\n"
                + "--XyZ--\r\n").getBytes(StandardCharsets.ISO_8859_1);
        HttpStreamToFile inMemory = new HttpStreamToFile(TYPE, body.length, new ByteArrayInputStream(body));
        inMemory.readAndSaveRequest();
        assertEquals("my upload", inMemory.getParameter("title"));
    }

    @Test
    void otherContentIsRefused() {
        // The content-type check fails before the body matters.
        assertEquals("posted content type isn't multipart/form-data", assertThrows(IOException.class,
                () -> new HttpStreamToFile("text/plain", 1, new ByteArrayInputStream(BODY)).readAndSaveRequest()).getMessage());
        // The body never starts with --Other, so the leading boundary is missing.
        assertEquals("corrupt form data: no leading boundary", assertThrows(IOException.class,
                () -> new HttpStreamToFile("multipart/form-data; boundary=Other", BODY.length,
                        new ByteArrayInputStream(BODY)).readAndSaveRequest()).getMessage());
        // The constructor itself refuses a folder that does not exist, before any reading.
        assertThrows(IllegalArgumentException.class,
                () -> new HttpStreamToFile(TYPE, BODY.length, new ByteArrayInputStream(BODY), dir.resolve("none").toString()));
    }
}
