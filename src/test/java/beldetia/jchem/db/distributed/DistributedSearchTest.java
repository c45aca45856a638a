/*
 * Builds a structure table in in-memory Derby with Command, starts RMI search node servers on free
 * loopback ports in this process, and searches the table through DistributedUsingRmiConnection
 * with JChemSearch. Each distributed test follows the same order: create and fill the table, start
 * the servers, connect to them, create the caches on the nodes, and only then search or change the
 * table. The last test calls the NodeServices reducers directly on hand-built node answers.
 * Executors are shut down in finally, and DistributedParameters, a shared singleton, is reset
 * wherever a test changes it.
 */
package beldetia.jchem.db.distributed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.common.util.IntVector;
import beldetia.jchem.Command;
import beldetia.jchem.db.CacheRegistrationUtil;
import beldetia.jchem.db.JChemSearch;
import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.DistributedTableInfo;
import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.UserInfo;
import beldetia.jchem.db.distributed.rmi.transferobj.AvailableHitsOnNode;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.util.ConnectionHandler;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Two search nodes served over RMI on loopback in this process search a table through the
 * master, as in the README example.
 */
class DistributedSearchTest {

    private static final String DRIVER = "org.apache.derby.jdbc.EmbeddedDriver";

    @TempDir
    Path dir;

    /**
     * Port 0 lets the system choose a free port. The socket is closed on return, so the node
     * server can bind that port.
     */
    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * The synchronous complete run mode means run returns only when the search has finished, so
     * getResults holds every hit id.
     */
    private static int[] search(DistributedNodes nodes, String query, int type) throws Exception {
        JChemSearch search = new JChemSearch(nodes);
        search.setQueryStructure(query);
        search.setSearchOptions(new JChemSearchOptions(type));
        search.setRunMode(JChemSearch.RUN_MODE_SYNCH_COMPLETE);
        search.run();
        return search.getResults();
    }

    /**
     * Searching over the connection, the exact searches go to one node in turn, which answers for
     * the whole table.
     */
    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void twoNodesOnLoopbackSearchATable(boolean searchUseConnection) throws Exception {
        // The parameter is part of the database name, so the two runs do not share a table.
        String url = "jdbc:derby:memory:distributed" + searchUseConnection + ";create=true";
        Path smi = Files.write(dir.resolve("in.smi"), List.of("CCO ethanol", "c1ccccc1 benzene", "CC(=O)O acid"));
        // "c" creates the table and "a" adds the file's structures, which get ids 1, 2 and 3 in
        // file order; the expected hits rely on that order.
        Command.mainWithoutExit(new String[] {"c", "mols", "--driver", DRIVER, "--dburl", url});
        Command.mainWithoutExit(new String[] {"a", "mols", smi.toString(), "--driver", DRIVER, "--dburl", url});
        // These settings are global and are reset to false, false in finally, so other tests are
        // not affected.
        DistributedParameters.INSTANCE.set(false, searchUseConnection);

        List<SearchNode> searchNodes = List.of(new SearchNode("127.0.0.1", freePort()), new SearchNode("127.0.0.1", freePort()));
        ExecutorService executor = Executors.newCachedThreadPool();
        try (SearchNodeServer node1 = new SearchNodeServer(searchNodes.get(0));
             SearchNodeServer node2 = new SearchNodeServer(searchNodes.get(1))) {
            DistributedUsingRmiConnection nodes = new DistributedUsingRmiConnection(searchNodes,
                    new DistributedTableInfo("mols", null, null), "JChemProperties", executor);
            // The factory lets each node open its own connection to the database and build its
            // cache from the table.
            nodes.createCacheOnNodes(new ConnectionHandlerFactory(DRIVER, url), new UserInfo("", ""));

            // the records are divided between the nodes by id: each is found
            assertArrayEquals(new int[] {1}, search(nodes, "OCC", SearchConstants.DUPLICATE));
            assertArrayEquals(new int[] {2}, search(nodes, "c1ccccc1", SearchConstants.DUPLICATE));
            // A structure that is not in the table gives an empty array, not null.
            assertArrayEquals(new int[0], search(nodes, "CCN", SearchConstants.DUPLICATE));

            // the licence check stays in force on the nodes
            Throwable cause = assertThrows(Exception.class, () -> search(nodes, "CC", SearchConstants.SUBSTRUCTURE));
            // Whatever the search throws is accepted, and only its string form is checked for the
            // node's licence message.
            assertTrue(String.valueOf(cause).contains("No valid license for JChem Base"), String.valueOf(cause));
        } finally {
            DistributedParameters.INSTANCE.set(false, false);
            executor.shutdown();
        }
    }

    @Test
    void progressiveSearchOnTwoNodesDeliversTheHitsOfBoth() throws Exception {
        String url = "jdbc:derby:memory:distributedprogressive;create=true";
        Path smi = Files.write(dir.resolve("in.smi"), List.of("CCO ethanol", "OCC ethanol2", "c1ccccc1 benzene"));
        Command.mainWithoutExit(new String[] {"c", "mols", "--driver", DRIVER, "--dburl", url});
        Command.mainWithoutExit(new String[] {"a", "mols", smi.toString(), "--driver", DRIVER, "--dburl", url});

        List<SearchNode> searchNodes = List.of(new SearchNode("127.0.0.1", freePort()), new SearchNode("127.0.0.1", freePort()));
        ExecutorService executor = Executors.newCachedThreadPool();
        try (SearchNodeServer node1 = new SearchNodeServer(searchNodes.get(0));
             SearchNodeServer node2 = new SearchNodeServer(searchNodes.get(1))) {
            DistributedUsingRmiConnection nodes = new DistributedUsingRmiConnection(searchNodes,
                    new DistributedTableInfo("mols", null, null), "JChemProperties", executor);
            nodes.createCacheOnNodes(new ConnectionHandlerFactory(DRIVER, url), new UserInfo("", ""));

            // one hit after the other, and in a batch
            for (boolean batch : new boolean[] {false, true}) {
                JChemSearch search = new JChemSearch(nodes);
                search.setQueryStructure("CCO");
                search.setSearchOptions(new JChemSearchOptions(SearchConstants.DUPLICATE));
                // Without ordering, hits arrive in whatever order the nodes answer, so they are
                // sorted before the comparison.
                search.setOrder(JChemSearch.NO_ORDERING);
                search.setRunMode(JChemSearch.RUN_MODE_ASYNCH_PROGRESSIVE);
                search.run();
                List<Integer> hits = new ArrayList<>();
                if (batch) {
                    // The batch call takes up to two hits that are already available. The loop
                    // below then collects any that are left, so the total must be both ids either
                    // way.
                    for (int hit : search.getAvailableNewHits(2)) {
                        hits.add(hit);
                    }
                }
                while (search.hasMoreHits()) {
                    hits.add(search.getNextHit());
                }
                hits.sort(null);
                // CCO and OCC are the same molecule, so the duplicate search finds both ethanol
                // rows, ids 1 and 2.
                assertEquals(List.of(1, 2), hits, "batch " + batch);
            }
        } finally {
            executor.shutdown();
        }
    }

    @Test
    void restartingOneNodeKeepsTheLoggedChangesOfTheOther() throws Exception {
        String url = "jdbc:derby:memory:distributedrestart;create=true";
        Path smi = Files.write(dir.resolve("in.smi"), List.of("CCO ethanol", "c1ccccc1 benzene"));
        Command.mainWithoutExit(new String[] {"c", "mols", "--driver", DRIVER, "--dburl", url});
        Command.mainWithoutExit(new String[] {"a", "mols", smi.toString(), "--driver", DRIVER, "--dburl", url});

        List<SearchNode> searchNodes = List.of(new SearchNode("127.0.0.1", freePort()), new SearchNode("127.0.0.1", freePort()));
        // The restarted list keeps the first node and replaces the second by a third server, which
        // is started in the try block beforehand.
        List<SearchNode> restarted = List.of(searchNodes.get(0), new SearchNode("127.0.0.1", freePort()));
        ExecutorService executor = Executors.newCachedThreadPool();
        try (SearchNodeServer node1 = new SearchNodeServer(searchNodes.get(0));
             SearchNodeServer node2 = new SearchNodeServer(searchNodes.get(1));
             SearchNodeServer node3 = new SearchNodeServer(restarted.get(1))) {
            DistributedUsingRmiConnection nodes = new DistributedUsingRmiConnection(searchNodes,
                    new DistributedTableInfo("mols", null, null), "JChemProperties", executor);
            ConnectionHandlerFactory factory = new ConnectionHandlerFactory(DRIVER, url);
            nodes.createCacheOnNodes(factory, new UserInfo("", ""));
            // the changes of the table are logged for the cache of this process
            ConnectionHandler ch = factory.createConnectionHandler(new UserInfo("", ""), "JChemProperties", getClass(), "test");
            new CacheRegistrationUtil(ch).registerCache();
            factory.closeConnectionHandler(ch);
            Path more = Files.write(dir.resolve("more.smi"), List.of("CCN amine"));
            Command.mainWithoutExit(new String[] {"a", "mols", more.toString(), "--driver", DRIVER, "--dburl", url});
            // After the refresh, the added amine, id 3, is found by the duplicate search for NCC.
            nodes.refreshCacheOnNodes(factory, new UserInfo("", ""));
            assertArrayEquals(new int[] {3}, search(nodes, "NCC", SearchConstants.DUPLICATE));

            Command.mainWithoutExit(new String[] {"d", "mols", "-where", "cd_id = 2", "--driver", DRIVER, "--dburl", url});
            // The deletion of benzene, id 2, is made before the restart. Afterwards ethanol is
            // still found and benzene is not, across the kept node and the new one.
            nodes.restartNodes(factory, new UserInfo("", ""), restarted);
            assertArrayEquals(new int[] {1}, search(nodes, "OCC", SearchConstants.DUPLICATE));
            assertArrayEquals(new int[0], search(nodes, "c1ccccc1", SearchConstants.DUPLICATE));
        } finally {
            executor.shutdown();
        }
    }

    @Test
    void reducingTheNodesAnswersMergesHitsAndDropsFinishedNodes() throws Exception {
        // One answer comes from a node still running with hit 4, one from a finished node with
        // hits 3 and 5, and the third node has no answer (null).
        AvailableHitsOnNode running = new AvailableHitsOnNode();
        running.setRunning(true);
        running.setHits(new int[] {4});
        AvailableHitsOnNode finished = new AvailableHitsOnNode();
        finished.setHits(new int[] {3, 5});
        boolean[] checkNeeded = {true, true, true};
        IntVector hits = new IntVector();

        assertTrue(NodeServices.INSTANCE.reduceAvailableNewHits(checkNeeded, hits,
                new AvailableHitsOnNode[] {running, finished, null}));
        // Hits are appended in node order, with the running node's hit first.
        assertArrayEquals(new int[] {4, 3, 5}, hits.toArray());
        // Only the finished node's flag is cleared. The null answer leaves its flag at true, so
        // that node is checked again.
        assertArrayEquals(new boolean[] {true, false, true}, checkNeeded);
        // A list holding false and null counts as not running, and an empty list gives no results.
        assertFalse(NodeServices.INSTANCE.reduceIsRunning(java.util.Arrays.asList(false, null)));
        assertEquals(0, NodeServices.INSTANCE.reduceResults(List.of()).getResults().size());
    }
}
