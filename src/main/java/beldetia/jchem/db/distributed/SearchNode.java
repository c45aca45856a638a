package beldetia.jchem.db.distributed;

import java.io.Serializable;
import java.util.Objects;

/**
 * A search node: the host and port of the RMI registry where the node's services are bound.
 */
public class SearchNode implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String host;
    private final int port;

    /**
     * @param host the host of the node's RMI registry
     * @param port the port of the node's RMI registry
     */
    public SearchNode(String host, int port) {
        // The host must not be null, because equals, hashCode and toString use it. A null host
        // fails here instead of later.
        this.host = Objects.requireNonNull(host);
        this.port = port;
    }

    /**
     * @return the host of the node's RMI registry
     */
    public String getHost() {
        return host;
    }

    /**
     * @return the port of the node's RMI registry
     */
    public int getPort() {
        return port;
    }

    @Override
    public boolean equals(Object o) {
        // The host is compared as text, so a host name and its address count as different nodes.
        return o instanceof SearchNode && ((SearchNode) o).host.equals(host) && ((SearchNode) o).port == port;
    }

    @Override
    public int hashCode() {
        // For example, a host whose hash is 10 with port 1099 gives 10 * 31 + 1099 = 1409.
        return host.hashCode() * 31 + port;
    }

    @Override
    public String toString() {
        return host + ":" + port;
    }
}
