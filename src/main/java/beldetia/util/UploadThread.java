package beldetia.util;

import com.beldetia.common.annotations.PublicApi;
import com.beldetia.common.annotations.RemovalDate;
import com.beldetia.common.annotations.SubjectToRemoval;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

/**
 * Thread uploading a file.
 *
 */
@SubjectToRemoval(date = RemovalDate.JUL_01_2025)
@Deprecated(forRemoval = true)
@PublicApi
public class UploadThread extends Thread {
	/**
	 * This stays null if construction fails in setParams, and then most accessors throw
	 * NullPointerException.
	 */
	private HttpStreamToFile httpSTF;
	/**
	 * These fields are set on the upload thread and read from others, so they are volatile.
	 */
	private volatile boolean finished = false;
	private volatile boolean success = false;
	private volatile int StreamLength;
	private volatile Exception error = null;

	/**
	 * Sets file data such as its type, length, where its name should be stored after
	 * upload.  The uploaded file will be stored in the current path.
	 *
	 * @param type the file type.
	 * @param length the file's length.
	 * @param is the input stream of <code>HttpServletRequest</code>.
	 */
	public void setParams(String type, int length, InputStream is) {
		// A failure to construct is printed and kept as the error, and the length is recorded anyway.
		try {
			httpSTF = new HttpStreamToFile(type, length, is);
		} catch (Exception e) {
			System.err.println(e);
			error = e;
		}
		StreamLength = length;
	}

	/**
	 * Sets file data such as its type, length, where its name should be stored
	 * after upload.
	 * @param type the file type.
	 * @param length the file's length.
	 * @param is the input stream of <code>HttpServletRequest</code>.
	 * @param dir absolute path of the directory where the uploaded file is
	 * stored.
	 */
	public void setParams(String type, int length, InputStream is, String dir) {
		try {
			httpSTF = new HttpStreamToFile(type, length, is, dir);
		} catch (Exception e) {
			System.err.println(e);
			error = e;
		}
		StreamLength = length;
	}

	/**
	 * Sets file data such as its type, length, where its name should be stored
	 * after upload.
	 * @param type the file type.
	 * @param length the file's length.
	 * @param is the input stream of <code>HttpServletRequest</code>.
	 * @param dir absolute path of the directory where the uploaded file is
	 * stored.
	 * @param tmp if parameters have not been uploaded then these ones will be set.
	 */
	public void setParams(String type, int length, InputStream is, String dir, String tmp) {
		try {
			httpSTF = new HttpStreamToFile(type, length, is, dir, tmp);
		} catch (Exception e) {
			System.err.println(e);
			error = e;
		}
		StreamLength = length;
	}

	/**
	 * Returns the file in a string.
	 * @return the file content in a string.
	 */
	public String getFileContent() {
		return httpSTF.getFileContent();
	}

	/**
	 * Returns the retrieved data.
	 * @return the retrieved data.
	 */
	public synchronized int getData() {
		return httpSTF.getSavedData();
	}

	/**
	 * Returns the local name of the uploaded file.
	 *
	 * @return the file's name.
	 */
	public String getFileName() {
		return httpSTF.getFileName();
	}

	/**
	 * Returns the uploaded file.
	 * @return the file.
	 */
	public synchronized File getFile() {
		return httpSTF.getFile();
	}

	/**
	 * Returns the length of the uploaded file.
	 * @return the length of the file.
	 */
	public int getFileSize() {
		return httpSTF.getFileSize();
	}

	/**
	 * Returns the original file name.
	 * @return the original file name.
	 */
	public String getDefaultFileName() {
		return httpSTF.getOldFileName();
	}

	/**
	 * Return enumeration of parameter names.
	 *
	 * @return the iterator on the parameter names.
	 */
	public Enumeration<String> getParameterNames() {
		return httpSTF.getParameterNames();
	}

	/**
	 * Get a paramter
	 * @param name name of the parameter
	 * @return value of the parameter
	 */
	public String getParameter(String name) {
		return httpSTF.getParameter(name);
	}

	/**
	 * Checks whether the upload is finished.
	 * @return <code>true</code> if the upload is finished.
	 */
	public boolean isFinished() {
		return finished;
	}

	/**
	 * Notifies this thread that the upload has finished
	 *
	 * @param f whether the upload is finished.
	 */
	public void setFinished(boolean f) {
		finished = f;
		httpSTF.setFinished(f);
	}

	/**
	 * Gives the percent of retrieved data.
	 *
	 * @return the percent of retrieved data.
	 */
	public synchronized int getPercent() {
		int savedLength = httpSTF.getSavedData();
		// Rounds up to a whole percent; for example, 1 of 3 bytes gives 34. A zero StreamLength
		// makes the division yield Infinity or NaN before the int cast.
		return (int) Math.ceil((double) savedLength / (double) StreamLength * 100);
	}

	/**
	 * The work of the thread: it retrieves the data from the input stream
	 * and stores it in a file.
	 */
	@Override
	public void run() {
		try {
			success = false;
			httpSTF.readAndSaveRequest();
			// Success requires the saved byte count to equal the declared length exactly; a short
			// or long stream counts as failure with no error set.
			if (getData() == StreamLength) {
				success = true;
				error = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
			error = e;
		} finally {
			// Set even on failure, so isFinished only means the attempt is over; check getSuccess
			// and getError for the outcome.
			finished = true;
		}
	}

	public boolean getSuccess() {
		return success;
	}

	public Exception getError() {
		return error;
	}
}
