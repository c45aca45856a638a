/*
 * Exercises small library classes, one test each: a weighted heap, a blocking queue of hit ids,
 * HTML and JavaScript text helpers, running external processes, JDBC type and column helpers over
 * in-memory Derby, and a molecule handler. The heap() helper fills a heap from weights. drain()
 * empties it through findMin and deleteMin and gives its order as a space-separated string.
 */
package beldetia.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;

import org.junit.jupiter.api.Test;

/**
 * The library utilities that no program of this project calls.
 */
class UtilitiesTest {

    @Test
    void heapGivesItsItemsInWeightOrder() {
        // Weights and data pair by index, so the minimal weight 1 carries "a".
        Heap min = new Heap(new float[] {4, 2, 9, 1}, new Object[] {"d", "b", "i", "a"});
        assertEquals("a", min.getMinData());
        assertEquals("1 2 4 9", drain(min));

        // With MAX_HEAP, findMin gives the largest weight. Inserting 7 into the full heap of 5, 3
        // and 1 drops the 1.
        Heap max = new Heap(3, Heap.MAX_HEAP);
        max.insert(1f);
        max.insert(5f);
        max.insert(3f);
        assertEquals(5f, max.findMin());
        // a full heap takes a weight that orders before its minimal element, in its place
        max.insert(7f);
        assertEquals("7 5 3", drain(max));
        // findMin on an empty heap throws.
        assertThrows(Heap.HeapException.class, () -> new Heap(1).findMin());
    }

    @Test
    void heapKeepsItsOrderWhenChanged() {
        Heap lowered = heap(6, 1, 5, 6, 7, 8, 9);
        // The drained order shows the key lowered to 0 is the 5.
        lowered.decreaseKey(1, 0);
        assertEquals("0 1 6 7 8 9", drain(lowered));
        Heap deleted = heap(7, 1, 3, 10, 4, 5, 11, 12);
        // The expected order shows the deleted key is the 10.
        deleted.delete(2);
        assertEquals("1 3 4 5 11 12", drain(deleted));
        // a full heap drops its maximal element for a smaller one
        Heap full = heap(4, 1, 2, 9, 3);
        // The heap of 1, 2, 9 and 3 is full, so taking 4 pushes out 9.
        full.insert(4);
        assertEquals("1 2 3 4", drain(full));
    }

    private static Heap heap(int capacity, float... weights) {
        Heap heap = new Heap(capacity);
        for (float w : weights) {
            heap.insert(w);
        }
        return heap;
    }

    private static String drain(Heap heap) {
        StringBuilder order = new StringBuilder();
        while (heap.size() > 0) {
            // findMin returns a float; the int cast prints whole weights without ".0".
            order.append(order.length() == 0 ? "" : " ").append((int) heap.findMin());
            heap.deleteMin();
        }
        return order.toString();
    }

    @Test
    void hitQueueHandsOutBatchesUntilStopped() throws Exception {
        BlockingMolIndexEntryIDQueue queue = new BlockingMolIndexEntryIDQueue();
        queue.start();
        queue.add(5, null);
        queue.add(7, new byte[] {1});
        // Ids come out in the order they were added, up to the requested count. The data passed
        // with an id may be null.
        assertArrayEquals(new int[] {5, 7}, queue.getAvailableNewHits(2));
        queue.add(9, null);
        assertEquals(9, queue.getNextHit());
        queue.stop();
        assertFalse(queue.hasMoreHits());
        // All three ids remain in the results after being handed out and after stop.
        assertEquals(3, queue.getAllResults().size());
    }

    @Test
    void htmlToolsConvertTextAndColours() {
        assertEquals("#ff0010", HTMLTools.getHTMLColorString(new Color(255, 0, 16)));
        assertEquals(new Color(255, 0, 16), HTMLTools.getColor("#ff0010"));
        // Quotes and apostrophes are backslashed, the CR is dropped and the LF becomes \n.
        assertEquals("a\\\"b\\nc\\'", HTMLTools.convertForJavaScript("a\"b\r\nc'"));
        assertEquals("a<br>\nb", HTMLTools.insertStringBeforeLineEnds("a\nb", "<br>"));
        assertTrue(HTMLTools.exceptionToPage(new RuntimeException("boom")).contains("<font color=\"red\">boom</font>"));
        // The message is HTML-escaped inside the red font tag.
        assertTrue(HTMLTools.exceptionToPage(new RuntimeException("Missing <Input> element"))
                .contains("<font color=\"red\">Missing &lt;Input&gt; element</font>"));
    }

    @Test
    void runtimeUtilsRunProcessesAndCheckTheirExitCode() throws Exception {
        // cat echoes the given input back. These checks need sh and cat on the PATH.
        assertEquals("in put", RuntimeUtils.exec(new String[] {"cat"}, "in put"));
        // A nonzero exit raises a RuntimeException whose message is the process's standard error.
        assertEquals("err\n", assertThrows(RuntimeException.class,
                () -> RuntimeUtils.exec(new String[] {"sh", "-c", "echo err >&2; exit 3"})).getMessage());
        // Exit code 3 is passed as the accepted code here, so the call returns the empty output
        // instead of throwing.
        assertEquals("", RuntimeUtils.exec(new String[] {"sh", "-c", "exit 3"}, 3));
        assertEquals("fallback", RuntimeUtils.getSystemEnvVarOrProperty("NO_SUCH_VARIABLE_OR_PROPERTY", "fallback"));
        assertTrue(SupportedPlatform.isSupportedJava());
    }

    @Test
    void databaseToolsAndMolHandler() throws Exception {
        assertTrue(DatabaseTools.isIntType(Types.INTEGER) && DatabaseTools.isTextType(Types.VARCHAR)
                && DatabaseTools.isRealType(Types.DOUBLE) && !DatabaseTools.isIntType(Types.VARCHAR));
        try (Connection con = DriverManager.getConnection("jdbc:derby:memory:utilities;create=true")) {
            con.createStatement().execute("CREATE TABLE t (name VARCHAR(20), data BLOB)");
            try (PreparedStatement ps = con.prepareStatement("INSERT INTO t VALUES (?, ?)")) {
                ps.setString(1, "x");
                ps.setBytes(2, "bytes".getBytes());
                ps.execute();
            }
            try (ResultSet rs = con.createStatement().executeQuery("SELECT name, data FROM t")) {
                rs.next();
                assertEquals("x", DatabaseTools.readString(rs, 1));
                // Derby stores unquoted identifiers in upper case, so the column label is DATA.
                assertEquals("bytes", new String(DatabaseTools.readBytes(rs, "DATA")));
            }
        }
        MolHandler phenol = new MolHandler("c1ccccc1O");
        // Only the seven heavy atoms count; the six hydrogens show up only in the formula.
        assertEquals(7, phenol.getAtomCount());
        assertEquals("C6H6O", phenol.calcMolFormula());
    }
}
