/*
 * Stand-in for the chemistry toolkit's MRV export options (not part of this program).
 */
package beldetia.marvin.io.formats.cml;

/**
 * Options of writing MRV documents: the character encoding named in the XML declaration.
 */
public class MrvExport {

    private final String encoding;

    /**
     * @param encoding the encoding, e.g. "UTF-8"
     */
    public MrvExport(String encoding) {
        this.encoding = encoding;
    }

    /** @return the encoding */
    public String getEncoding() {
        return encoding;
    }
}
