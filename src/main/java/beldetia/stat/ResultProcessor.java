package beldetia.stat;

import com.beldetia.common.annotations.RemovalDate;
import com.beldetia.common.annotations.SubjectToRemoval;

import java.sql.SQLException;

/**
 * Interface class for result processors.
 */
@SubjectToRemoval(date = RemovalDate.JUL_01_2025)
@Deprecated
public interface ResultProcessor {

    /**
     *
     * Prints the header of the result.
     *
     * @param printCentroid if true, then the header also contains a column for the centroid flag
     */
    public void printHeader(boolean printCentroid);

    /**
     *
     * Processes an input by printing it.
     *
     * @param id id
     * @param clusterid cluster's id
     * @param clustersize number of compounds in the cluster
     * @param centroid if true, then the id is the id of a centroid
     * @param numofneighbours number of neighbours
     * @throws SQLException if there is a problem with the DB
     */
    public void process(int id, int clusterid, int clustersize,
                        boolean centroid, int numofneighbours) throws SQLException;

    /**
     * Prints id and its clusterid
     *
     * @param id
     * @param clusterid
     * @param clustersize
     * @param numofneighbours
     * @throws SQLException
     */
    public void process(int id, int clusterid, int clustersize, int numofneighbours) throws SQLException;

    /**
     *
     * Writes an integer value.
     *
     * @param value integer value
     * @throws SQLException if there is a problem with a database output
     */
    public void setInt(int value) throws SQLException;

    /**
     *
     * Writes a float value.
     *
     * @param value float value
     * @throws SQLException if there is a problem with a database output
     */
    public void setFloat(float value) throws SQLException;

    /**
     *
     * Writes a new line
     *
     * @throws SQLException if there is a problem with a database output
     */
    public void writeln() throws SQLException;

    /**
     * Writes given String
     *
     * @param line String to be written
     */
    public void writeHeader(String line);

}
