/*
 * Tests ConnectionPool against an in-memory H2 database: URL builders, driver loading, direct
 * versus pooled connections, borrowing and returning, blocking on an empty pool, interruption and
 * shutdown. Each test builds its pool through pool(int), which keeps it in a field so the @After
 * hook stops it even after a failed assertion. Threaded tests run getPoolConnection in a
 * FutureTask on its own thread and poll until that thread is parked before acting, so wake-ups
 * happen in a known order.
 */
package net.jp.peace.db;

import static org.junit.Assert.*;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import org.junit.After;
import org.junit.Test;

public class ConnectionPoolTest {
    private ConnectionPool pool;

    @After
    public void stopPool() throws SQLException {
        if (pool != null) {
            pool.stop();
        }
    }

    private ConnectionPool pool(int size) throws ClassNotFoundException {
        pool = new ConnectionPool("org.h2.Driver", "jdbc:h2:mem:pool", "sa", "", size);
        return pool;
    }

    private static int query(java.sql.Connection conn) throws SQLException {
        ResultSet rs = conn.createStatement().executeQuery("SELECT 42");
        rs.next();
        return rs.getInt(1);
    }

    /** 別スレッドでgetPoolConnection()を呼び、待ちに入るまで待つ */
    private static Thread startWaiting(FutureTask<java.sql.Connection> task) throws InterruptedException {
        Thread thread = new Thread(task);
        thread.start();
        // Polls every 10 ms until the borrower is blocked in an untimed wait; if it never waits,
        // the loop runs until the test timeout.
        while (thread.getState() != Thread.State.WAITING) {
            Thread.sleep(10);
        }
        return thread;
    }

    private static java.sql.Connection physical(java.sql.Connection conn) throws SQLException {
        // Unwrapping reaches the physical connection behind the pool's wrapper, so tests can
        // compare identity or check that it is closed.
        return conn.unwrap(java.sql.Connection.class);
    }

    @Test
    public void urlBuilders() {
        assertEquals("jdbc:mysql://db:3306/sales", ConnectionPool.createUrlMysql("db", 3306, "sales"));
        assertEquals("jdbc:postgresql://db:5433/sales", ConnectionPool.createUrlPgSQL("db", 5433, "sales"));
        assertEquals("jdbc:oracle:thin:@db:1521:orcl", ConnectionPool.createUrlOracle("db", 1521, "orcl"));
        assertEquals("jdbc:sqlserver://db:1433;databaseName=sales",
            ConnectionPool.createUrlSqlServer("db", 1433, "sales"));
    }

    @Test(timeout = 10000)
    public void create() throws Exception {
        try {
            // An unknown driver class must fail in the constructor with ClassNotFoundException.
            new ConnectionPool("no.such.Driver", "jdbc:h2:mem:pool", "sa", "", 1);
            fail();
        } catch (ClassNotFoundException expected) {
        }
        // Even a pool of size 0 is expected to hand out a working connection.
        assertEquals(42, query(pool(0).getPoolConnection()));
    }

    @Test
    public void directConnectionIsNotCounted() throws Exception {
        ConnectionPool p = pool(1);
        java.sql.Connection conn = p.getConnection();
        assertEquals(42, query(conn));
        // getConnection bypasses the pool, so the active count stays 0.
        assertEquals(0, p.getActiveConnections());
        conn.close();
    }

    @Test(timeout = 10000)
    public void borrowAndReturn() throws Exception {
        ConnectionPool p = pool(2);
        java.sql.Connection first = p.getPoolConnection();
        assertEquals(42, query(first));
        assertEquals(1, p.getActiveConnections());
        java.sql.Connection physical = physical(first);

        // After close the wrapper counts as returned: active drops to 0, isClosed is true and
        // further use throws.
        first.close();
        assertEquals(0, p.getActiveConnections());
        assertTrue(first.isClosed());
        try {
            first.createStatement();
            fail();
        } catch (SQLException expected) {
        }

        java.sql.Connection second = p.getPoolConnection();
        // The next borrow is expected to reuse the same physical connection.
        assertSame(physical, physical(second));
        // Closing the already-closed first wrapper again must not return the connection that
        // second now holds, so active stays 1.
        first.close();
        assertEquals(1, p.getActiveConnections());
    }

    @Test(timeout = 10000)
    public void waitsForReturnedConnection() throws Exception {
        ConnectionPool p = pool(1);
        java.sql.Connection first = p.getPoolConnection();
        FutureTask<java.sql.Connection> waiter = new FutureTask<>(p::getPoolConnection);
        startWaiting(waiter);
        synchronized (p) {
            p.notifyAll(); // 空きが無いまま起こされても待ち続ける
        }
        try {
            // A 500 ms timeout shows the waiter is still blocked after the bare notifyAll.
            waiter.get(500, TimeUnit.MILLISECONDS);
            fail();
        } catch (TimeoutException expected) {
        }
        first.close();
        java.sql.Connection second = waiter.get(5, TimeUnit.SECONDS);
        assertEquals(42, query(second));

        // 割り込まれた待ちはSQLExceptionで抜け、後の呼び出しを待たせない
        FutureTask<java.sql.Connection> interrupted = new FutureTask<>(p::getPoolConnection);
        Thread thread = startWaiting(interrupted);
        thread.interrupt();
        thread.join();
        try {
            interrupted.get();
            fail();
        } catch (ExecutionException e) {
            assertTrue(e.getCause() instanceof SQLException);
        }
        second.close();
        // The pool's only connection was second, so this borrow succeeding shows the interrupted
        // waiter took nothing.
        assertEquals(42, query(p.getPoolConnection()));
    }

    @Test(timeout = 10000)
    public void stopClosesConnectionsAndWakesWaiter() throws Exception {
        ConnectionPool p = pool(1);
        java.sql.Connection physical = physical(p.getPoolConnection());
        FutureTask<java.sql.Connection> waiter = new FutureTask<>(p::getPoolConnection);
        startWaiting(waiter);
        // With one connection borrowed and one thread waiting, stop must close the physical
        // connection and release the waiter with a connection that still runs a query.
        p.stop();
        assertTrue(physical.isClosed());
        assertEquals(42, query(waiter.get(5, TimeUnit.SECONDS)));
    }
}
