package beldetia.util;

import com.beldetia.common.annotations.RemovalDate;
import com.beldetia.common.annotations.SubjectToRemoval;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Receiving HttpStream. It can save a lot of unknown count and size file.
 * In the constructor the type of httpstream is determined. In this version
 * only the multipart/from-data type is accepted.
 * Two ways can be choosen: if in the costructor the directory parameter
 * isn't given, all files will be saved in memory, after the initial
 * filecontent can be get as string. If it specified then all files will be
 * stored in specified directory using the original filename. After each
 * file is stored in directory the objects of this class get new properties
 * SavedFile frame.
 *
 * @deprecated This class is deprecated.
 */
@SubjectToRemoval(date = RemovalDate.JUL_01_2025)
@Deprecated
public class HttpStreamToFile {

    /**
     * The request body stream. It is read once, by readAndSaveRequest, and is never reset.
     */
    private final InputStream req;
    private final File dir;
    private String serverFileName;
    private String fileContent;
    private final String contentType;
    private final int contentLength;
    private final Hashtable<String, String> parameters;
    private final Hashtable<String, SavedFile> files;
    /**
     * files is keyed by form field name and filenames by server-side file name. Each entry is a
     * SavedFile, so a single upload puts one entry in each table.
     */
    private final Hashtable<String, SavedFile> filenames;

    /**
     * This mirrors the handler's running byte count after each read, so other code can poll it for
     * progress while a request is being read.
     */
    private int savedData;
    /**
     * setFinished sets this flag to stop the read loops between lines. readAndSaveRequest clears
     * it again on entry.
     */
    private boolean finished;

    /**
     * Constructor.
     *
     * @param reqType
     * @param contentSize
     * @param is
     */
    public HttpStreamToFile(String reqType, int contentSize, InputStream is) {
        this(reqType, contentSize, is, null, null);
    }

    /**
     * Constructor.
     *
     * @param reqType
     * @param contentSize
     * @param is
     * @param savedDirectory
     */
    public HttpStreamToFile(String reqType, int contentSize, InputStream is,
                            String savedDirectory) {
        this(reqType, contentSize, is, savedDirectory, null);
    }

    /**
     * Constructor.
     *
     * @param reqType
     * @param contentSize
     * @param is
     * @param savedDirectory
     * @param savedFileName
     */
    public HttpStreamToFile(String reqType, int contentSize, InputStream is,
                            String savedDirectory, String savedFileName) {

        finished = false;
        parameters = new Hashtable<>();
        files = new Hashtable<>();
        filenames = new Hashtable<>();

        if (is == null) {
            throw new IllegalArgumentException(" inputstream of request cant be null");
        }
        if (reqType == null) {
            throw new IllegalArgumentException(" type of request cant be null");

        }
        // Only zero is rejected. A negative size gets through, and then every handler read returns
        // -1 at once, because totalRead 0 is already >= the total.
        if (contentSize == 0) {
            throw new IllegalArgumentException("size of request cant be null");
        }
        this.req = is;
        // A null directory together with no saved file name makes readAndSaveFile keep file bodies
        // in memory.
        this.dir = (savedDirectory == null) ? null : new File(savedDirectory);
        this.serverFileName = savedFileName;
        this.contentType = reqType;
        this.contentLength = contentSize;
        this.savedData = 0;
        if (this.dir != null) {
            if (!dir.isDirectory()) {
                throw new IllegalArgumentException("not a directory: " + savedDirectory);
            }
            if (!dir.canWrite()) {
                throw new IllegalArgumentException("not writable:" + savedDirectory);
            }
        }
    }

    /**
     * Returns a string containing the content of file.
     *
     * @return
     */
    public String getFileContent() {
        // Null until an in-memory file part has been read. Each later in-memory part replaces the
        // previous text.
        return fileContent;
    }


    /**
     * Number of bytes of the request read so far.
     *
     * @return
     */
    public int getSavedData() {
        return savedData;
    }


    /**
     * It returns the names of all parameters of posted request except parameter names
     * of file uploading.
     *
     * @return
     */
    public Enumeration<String> getParameterNames() {
        return parameters.keys();
    }


    /**
     * Returns the names of the file uploading parameters. By means of such a
     * parameter name you can get the size of the document and the name etc.
     *
     * @return
     */
    public Enumeration<String> getFileParamNames() {
        return files.keys();
    }


    /**
     * If at uploading the form has more than one filename parameters
     * This function return the names of request and server files.
     *
     * @return
     */
    public Enumeration<String> getFileNames() {
        return filenames.keys();
    }


    /**
     * Get value of parameter by name. If the parameter is not in the
     * list then null will be returned.
     *
     * @param name
     * @return
     */
    public String getParameter(String name) {
        // Both an unknown name and an empty value come back as null. The missing case throws
        // inside the try and is caught.
        try {
            String pname = parameters.get(name);
            if (!pname.equals("")) {
                return (pname);
            }
            return null;
        }
        catch (Exception ex) {
            return null;
        }
    }


    /**
     * Get filename by param_name.
     * If the param name is not in the param list this function return null.
     *
     * @param pname
     * @return
     */
    public String getFileNameByParam(String pname) {
        try {
            SavedFile x = files.get(pname);
            return x.getFileName();
        }
        catch (Exception ex) {
            return null;
        }
    }


    /**
     * If only one file was send to server with his request.
     *
     * @return
     */
    public String getFileName() {
        // Hashtable key order is unspecified, so with several files this returns any one of them.
        // With none, the NoSuchElementException is caught and null is returned.
        try {
            return filenames.keys().nextElement();
        }
        catch (Exception ex) {
            return null;
        }
    }


    /**
     * If only one file was send to server with his request.
     *
     * @return
     */
    public int getFileSize() {
        // -1 means no file was recorded, or the part was stored with size -1 (an "unknown" file
        // name).
        try {
            SavedFile x = filenames.get(filenames.keys().nextElement());
            return x.getFileSize();
        }
        catch (Exception ex) {
            return -1;
        }
    }


    /**
     * This function return the file size of the param named file.
     *
     * @return
     */
    public int getFileSize(String pname) {
        try {
            SavedFile x = files.get(pname);
            return x.getFileSize();
        }
        catch (Exception ex) {
            return -1;
        }
    }


    /**
     * I case of uploading only one file this return its name in client computer.
     *
     * @return
     */
    public String getOldFileName() {
        try {
            // This looks in files (keyed by field name), not filenames as getFileName does, so
            // with several uploads the two may describe different parts.
            SavedFile x = files.get(files.keys().nextElement());
            return x.getOldFileName();
        }
        catch (Exception ex) {
            return null;
        }
    }


    /**
     * Returns name of file in client computer.
     *
     * @param pname
     * @return
     */
    public String getOldFileName(String pname) {
        try {
            SavedFile x = files.get(pname);
            return x.getOldFileName();
        }
        catch (Exception ex) {
            return null;
        }
    }


    /**
     * Returns the content type of the file posted with the named parameter.
     *
     * @return
     */
    public String getContentType(String pname) {
        try {
            SavedFile x = files.get(pname);
            return x.getContentType();
        }
        catch (Exception ex) {
            return null;
        }
    }


    /**
     * If only one file was uploading to server at the same time
     * this returns a File object of posted file in server.
     *
     * @return
     */
    public File getFile() {
        try {
            SavedFile x = filenames.get(filenames.keys().nextElement());
            return x.getFile();
        }
        catch (Exception ex) {
            return null;
        }
    }


    /**
     * If more than one file in a multipart form was uploaded
     * using that file name, which is specified in the parameter
     * of file setting html element this function returns a File
     * object of uploaded file on server.
     *
     * @return
     */
    public File getFile(String pname) {
        try {
            SavedFile x = files.get(pname);
            return x.getFile();
        }
        catch (Exception ex) {
            return null;
        }
    }


    /**
     * Stops reading the request. The argument is ignored.
     *
     * @param fin
     */
    public void setFinished(boolean fin) {
        // Reading stops at the next line check, not in the middle of a line.
        this.finished = true;
    }


    /**
     * Reads the request, separates the different parts of posted data
     * and saves each part.
     *
     * @throws IOException
     */
    public void readAndSaveRequest() throws IOException {

        // Cleared so that an earlier setFinished call does not abort this run.
        this.finished = false;
        if (contentType == null ||
                !contentType.toLowerCase().startsWith("multipart/form-data")) {
            throw new IOException("posted content type isn't multipart/form-data");
        }
        // The returned boundary already has the leading "--", so it can be matched directly
        // against delimiter lines.
        String boundary = extractBoundary(contentType);
        if (boundary == null) {
            throw new IOException("seperation boundary was not specified");
        }

        HttpStreamToFileHandler in =
                new HttpStreamToFileHandler(req, boundary, contentLength);

        // The first line must be the opening delimiter. Any preamble before it is rejected.
        String line = in.readLine();
        savedData = in.getTotalRead();

        if (line == null) {
            throw new IOException("corrupt form data: premature ending");
        }
        if (!line.startsWith(boundary)) {
            throw new IOException("corrupt form data: no leading boundary");
        }
        boolean done = false;
        // Each part consumes its own closing delimiter line, so the next iteration starts at that
        // part's disposition header.
        while (!done && !finished) {
            done = readRequestNextPart(in, boundary);
        }
    }


    /**
     * Reads one part: the disposition line, an optional Content-Type line followed by a blank
     * line, then the body up to the next delimiter. Returns true at end of input and false when
     * more parts may follow.
     */
    protected boolean readRequestNextPart(HttpStreamToFileHandler in, String boundary)
            throws IOException {

        //read and defined the name, filename, type
        String filename, name;
        int size;
        String line = in.readLine();
        savedData = in.getTotalRead();
        if (line == null) {
            return true;
        }
        String[] dispInfo = extractDispositionInfo(line);
        name = dispInfo[1];
        filename = dispInfo[2];

        // Get content type or null if none is specified
        line = in.readLine();
        savedData = in.getTotalRead();
        if (line == null) {
            return true;
        }
        // A blank line here gives null: the part has no Content-Type and its body starts on the
        // next line.
        String contentType = extractContentType(line);
        if (contentType != null) {
            // If specified then skip a blank line
            line = in.readLine();
            savedData = in.getTotalRead();
            if (line == null || line.length() > 0) {
                // no blank line came after disposition line
                throw new IOException("malformed line after content type: " + line);
            }
        } else {
            // Default type
            contentType = "application/octet-stream";
        }

        // Parts without a filename attribute are plain form fields.
        if (filename == null) {
            // This is a parameter, add it to the table
            String value = readParameter(in, boundary);
            parameters.put(name, value);
        } else {
            // This is a file
            // Save it to a file and put its File on the table
            size = in.getTotalRead();
            // In directory mode with no fixed name, the client's file name (with its path
            // stripped) is used on disk. A fixed saved file name applies to every file part.
            String serverFileName = (this.serverFileName == null && this.dir != null) ? filename : this.serverFileName;
            readAndSaveFile(in, boundary, serverFileName);
            // Bytes consumed are the body plus CRLF plus the delimiter line plus CRLF. Example:
            // boundary "--abc" (5 chars) and a 100-byte body give 109 consumed, and 109 - 5 - 4 =
            // 100.
            size = in.getTotalRead() - size - boundary.length() - 4; // 4: "\r\n--" + "\r\n".
            // Reaching contentLength means this part ended at the closing "--abc--" line. Example:
            // 111 consumed, 111 - 9 - 2 = 100.
            if (in.getTotalRead() >= contentLength) {
                size -= 2; // the closing boundary ends with "--"
            }
            // "unknown" marks an empty client file name, i.e. no file was chosen. Such a part is
            // recorded with null fields and size -1.
            if (filename.equals("unknown")) {
                if (serverFileName != null) {
                    filenames.put(serverFileName,
                            new SavedFile(null, null, null, null, -1));
                }
                files.put(name,
                        new SavedFile(null, null, null, null, -1));
            } else {
                if (serverFileName != null) {
                    filenames.put(serverFileName,
                            new SavedFile(dir == null ? null : dir.toString(),
                                    serverFileName,
                                    contentType,
                                    filename,
                                    size));
                }
                files.put(name,
                        new SavedFile(dir == null ? null : dir.toString(),
                                serverFileName,
                                contentType,
                                filename,
                                size));
            }
        }
        return false;
    }


    /**
     * Collects lines until a delimiter and joins them with CRLF. The last CRLF is dropped because
     * it belongs to the delimiter. Returns null for an empty value. Lines arrive decoded as
     * ISO-8859-1.
     */
    protected String readParameter(HttpStreamToFileHandler in, String boundary)
            throws IOException {

        StringBuilder sbuf = new StringBuilder();
        String line;
        while (((line = in.readLine()) != null) && !finished) {
            if (line.startsWith(boundary)) {
                break;
            }
            // add the line to the string buffer
            sbuf.append(line + "\r\n");
            savedData = in.getTotalRead();
        }
        if (sbuf.isEmpty()) {
            return null;
        }
        // take last 2 characters ("\r\n")
        sbuf.setLength(sbuf.length() - 2);
        return sbuf.toString();
    }


    /**
     * Copies one file body to dir/filename, or into fileContent when filename is null. The
     * delimiter line that ends the body is consumed and not written.
     */
    protected void readAndSaveFile(HttpStreamToFileHandler in,
                                   String boundary, String filename) throws IOException {

        Object output = null;

        if (filename != null) {
            File file = new File(dir + File.separator + filename);
            FileOutputStream fos = new FileOutputStream(file);
            output = new BufferedOutputStream(fos, 8 * 1024);
        } else {
            output = new StringBuffer();
        }
        // write the file.
        byte[] byteBuf = new byte[8 * 1024];
        int result;
        // A trailing CRLF is held back until the next chunk is read. If that chunk is the
        // delimiter, the CRLF belongs to the delimiter and is never written.
        boolean rnflag = false;
        node:
        while (((result = in.readLine(byteBuf, 0, byteBuf.length)) != -1)
                && !finished) {
            savedData = in.getTotalRead();
            // Only a chunk starting with "--" can be a delimiter. ISO-8859-1 maps each byte to one
            // char, so the prefix test sees the raw bytes.
            if (result > 2 &&
                    byteBuf[0] == '-' &&
                    byteBuf[1] == '-') {
                String line = new String(byteBuf, 0, result,
                        StandardCharsets.ISO_8859_1);
                if (line.startsWith(boundary)) {
                    break node; // finished reading this file
                }
            }
            if (rnflag) { // write the rn from previous call
                if (output instanceof StringBuffer) {
                    ((StringBuffer) output).append('\r');
                    ((StringBuffer) output).append('\n');
                } else {
                    ((BufferedOutputStream) output).write('\r');
                    ((BufferedOutputStream) output).write('\n');
                }
                rnflag = false;
            }
            // Lines longer than the 8 KB buffer arrive in several chunks. Only a chunk ending in
            // CRLF can be a line end whose CRLF is deferred.
            if (result >= 2 &&
                    byteBuf[result - 2] == '\r' &&
                    byteBuf[result - 1] == '\n') {
                // In memory each chunk is decoded as UTF-8 separately. On disk the bytes are
                // written unchanged.
                if (output instanceof StringBuffer) {
                    ((StringBuffer) output).append(new String(byteBuf, 0, result - 2, StandardCharsets.UTF_8));
                } else {
                    ((BufferedOutputStream) output).write(byteBuf, 0, result - 2);
                }
                rnflag = true;
            } else {
                if (output instanceof StringBuffer) {
                    ((StringBuffer) output).append(new String(byteBuf, 0, result, StandardCharsets.UTF_8));
                } else {
                    ((BufferedOutputStream) output).write(byteBuf, 0, result);
                }
            }
        }
        if (output instanceof BufferedOutputStream) {
            ((BufferedOutputStream) output).flush();
            ((BufferedOutputStream) output).close();
        } else {
            fileContent = ((StringBuffer) output).toString();
        }
    }


    /**
     * Everything after "boundary=" up to the end of the header is taken. Example:
     * "multipart/form-data; boundary=abc" gives "--abc".
     */
    private String extractBoundary(String line) {
        int index = line.indexOf("boundary=");
        if (index == -1) {
            return null;
        }
        String boundary = line.substring(index + 9);  // 9 for "boundary="
        boundary = "--" + boundary;
        return boundary;
    }


    /**
     * Returns {disposition, name, filename}. filename is null for a plain field and "unknown" when
     * empty. Keywords are searched in the lowercased copy, and values are cut from the original so
     * their case is kept.
     */
    private String[] extractDispositionInfo(String line) throws IOException {

        String[] retval = new String[3];
        String origline = line;
        line = origline.toLowerCase();
        int start = line.indexOf("content-disposition");
        int end = line.indexOf(';');
        if (start == -1 || end == -1) {
            throw new IOException("cont disposition corrupt" + origline);
        }
        // 21 is the length of "content-disposition: " including one space.
        String disposition = line.substring(start + 21, end);
        if (!disposition.equals("form-data")) {
            throw new IOException("invalid content disposition" + disposition);
        }
        start = line.indexOf("name=\"", end);
        end = line.indexOf('\"', start + 7);
        if (start == -1 || end == -1) {
            throw new IOException("content dispostion corrupt" + origline);
        }
        String name = origline.substring(start + 6, end);
        String filename = null;
        // The filename search starts past the name's closing quote, so a name value cannot be
        // mistaken for it.
        start = line.indexOf("filename=\"", end + 2);
        end = line.indexOf('\"', start + 10);
        if (start != -1 && end != -1) {     // note the !=
            filename = origline.substring(start + 10, end);
            // The client's path is cut at the last '/' or '\', so "C:\dir\a.txt" keeps "a.txt".
            int slash = Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\'));
            if (slash > -1) {
                filename = filename.substring(slash + 1); // past last slash
            }
            if (filename.equals("")) {
                filename = "unknown";  // sanity check
            }
        }
        retval[0] = disposition;
        retval[1] = name;
        retval[2] = filename;
        return retval;
    }


    /**
     * Returns the lowercased value after the first space, or null for a blank line. Any other line
     * is an error.
     */
    private String extractContentType(String line) throws IOException {
        String contentType = null;
        String origline = line;
        line = origline.toLowerCase();
        // Check for Content-type line
        if (line.startsWith("content-type")) {
            int start = line.indexOf(' ');
            if (start == -1) {
                throw new IOException("content type corrupt: " + origline);
            }
            contentType = line.substring(start + 1);
        } else if (!line.isEmpty()) {
            // Only an empty line may follow the disposition line here
            throw new IOException("malformed line after disposition:" + origline);
        }
        return contentType;
    }
}
