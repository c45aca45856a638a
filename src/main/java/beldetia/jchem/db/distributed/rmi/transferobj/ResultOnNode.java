package beldetia.jchem.db.distributed.rmi.transferobj;

import beldetia.jchem.base.search.context.ResultContext;

import java.io.Serializable;
import java.util.List;

/**
 * The result of a search on one node: the hits, and the exception the search ended with, if any.
 */
public class ResultOnNode implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Both fields are null until they are set.
     */
    private List<ResultContext> resultContexts;
    /**
     * This is a Throwable, not an Exception, so errors can be carried as well. It must serialize
     * to reach the master.
     */
    private Throwable exception;

    /**
     * @return the hits of the node
     */
    public List<ResultContext> getResultContexts() {
        return resultContexts;
    }

    public void setResultContexts(List<ResultContext> resultContexts) {
        this.resultContexts = resultContexts;
    }

    /**
     * @return the exception the search ended with, null if it ended normally
     */
    public Throwable getException() {
        return exception;
    }

    public void setException(Throwable exception) {
        this.exception = exception;
    }
}
