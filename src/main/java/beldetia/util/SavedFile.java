package beldetia.util;

import com.beldetia.common.annotations.RemovalDate;
import com.beldetia.common.annotations.SubjectToRemoval;

import java.io.File;

/**
 * The information about a file uploaded by the uploader.
 * @see UploadThread
 */
@SubjectToRemoval(date = RemovalDate.JUL_01_2025)
@Deprecated
public class SavedFile {
	private final String dir;
	private final String filename;
	private final String type;
	private final String oldFilename;
	private final int size;

	SavedFile(String directory, String fname, String ftype, String oldfname, int fsize) {
		this.dir = directory;
		this.filename = fname;
		this.type = ftype;
		this.oldFilename = oldfname;
		this.size = fsize;
	}

	/**
	 * Returns the size of the file.
	 * @return the size of the file.
	 */
	public int getFileSize() {
		return size;
	}

	/**
	 * Returns the file's MIME type.
	 * @return the file's MIME type.
	 */
	public String getContentType() {
		return type;
	}

	/**
	 * Returns the file's modified (locally stored) name.
	 * @return the file's modified (locally stored) name.
	 */
	public String getFileName() {
		return filename;
	}

	/**
	 * Returns the file's original name.
	 * @return the file's original name.
	 */
	public String getOldFileName() {
		return oldFilename;
	}

	/**
	 * Returns the file itself locally stored.
	 * @see File
	 * @return the file itself locally stored.
	 */
	public File getFile() {
		// Returns null unless both the directory and the stored name are known; the path is joined
		// with the platform separator.
		if (dir != null && filename != null) {
			return new File(dir + File.separator + filename);
		}
		return null;
	}
}
