/*
 * Pools JDBC connections up to a fixed maximum and offers static helpers that build
 * vendor-specific JDBC URLs. The constructor loads the driver class and starts a background
 * thread. getPoolConnection wraps a pooled net.jp.peace.db.Connection in ConnectionSafe.
 * getPoolPeaceConnection reuses an idle entry or opens a new one while below PoolMaxSize;
 * otherwise it waits on the pool's monitor until free marks an entry unused and notifies. close
 * closes every underlying connection, empties the list and clears thread, which ends the
 * background loop.
 */
package net.jp.peace.db;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Vector;

/**
 * @brief コネクションプールクラス
 */
public class ConnectionPool implements Runnable {
    /**
     * When true, verbose prints its messages to standard output.
     */
    private boolean DEBUG = false;
    /** ドライバークラス名 */
    private String Driver;
    /** 接続先URL */
    private String Url;
    /** ユーザ名 */
    private String User;
    /** パスワード */
    private String Password;
    /** ポート番号 */
    @SuppressWarnings("unused")
    private int Port;
    /** コネクションプーリング */
    private Vector<Connection> poolingList;
    /** プール最大数 */
    private int PoolMaxSize = 0;
    @SuppressWarnings("unused")
    private int PoolId = 0;
    /**
     * Number of threads currently blocked in wait() inside getPoolPeaceConnection. While it is
     * nonzero, new callers skip the fast path and join the wait. start resets it to 0.
     */
    int WaitCount = 0;

    /** プール管理スレッド */
    volatile Thread thread = null;

    /**
     * @brief MySQL用URL生成
     * @param host ホスト名
     * @param port ポート番号
     * @param database データベース名
     * @return URL文字列
     */
    public static String createUrlMysql(String host, int port, String database) {
        return new StringBuilder().append("jdbc:mysql://")
            .append(host)
            .append(":")
            .append(port)
            .append("/")
            .append(database)
            .toString();
    }

    /**
     * @brief PostgreSQL用URL生成
     * @param addr
     * @param port ポート番号
     * @param database データベース名
     * @return URL文字列
     */
    public static String createUrlPgSQL(String addr, int port, String database) {
        return new StringBuilder()
            .append("jdbc:postgresql://")
            .append(addr)
            .append(":")
            .append(port)
            .append("/")
            .append(database)
            .toString();
    }

    /**
     * @brief Oracle用URL生成
     * @param addr
     * @param port ポート番号
     * @param database データベース名
     * @return URL文字列
     */
    public static String createUrlOracle(String addr, int port, String database) {
        // The Oracle thin form puts a colon before the database, so ("h", 1521, "orcl") gives
        // "jdbc:oracle:thin:@h:1521:orcl".
        return new StringBuilder()
            .append("jdbc:oracle:thin:@")
            .append(addr)
            .append(":")
            .append(port)
            .append(":")
            .append(database)
            .toString();
    }

    /**
     * @brief SQL Server用URL生成
     * @param addr
     * @param port ポート番号
     * @param database データベース名
     * @return URL文字列
     */
    public static String createUrlSqlServer(String addr, int port, String database) {
        return new StringBuilder()
            .append("jdbc:sqlserver://")
            .append(addr)
            .append(":")
            .append(port)
            .append(";databaseName=")
            .append(database)
            .toString();
    }

    /**
     * @brief コンストラクタ
     * @param Driver ドライバークラス名
     * @param Url 接続URL
     * @param User ユーザ名
     * @param Passwd パスワード
     * @param MaxConnections 最大接続数
     * @throws java.lang.ClassNotFoundException
     */
    public ConnectionPool(String Driver, String Url, String User, String Passwd, int MaxConnections)
        throws java.lang.ClassNotFoundException {
        this.Driver = Driver;
        this.Url = Url;
        this.Password = Passwd;
        this.User = User;
        PoolMaxSize = MaxConnections;

        poolingList = new Vector<>();

        // Loads the driver so that DriverManager can find it; a missing class throws before the
        // background thread is started.
        Class.forName(this.Driver);

        // A non-positive maximum is clamped, so passing 0 yields a pool of one connection.
        if (MaxConnections <= 0) {
            PoolMaxSize = 1;
        }
        start();
    }

    public boolean start() {
        // Only one background thread runs at a time; a second call returns false. close sets
        // thread to null, so start can succeed again afterwards.
        if (thread == null) {
            WaitCount = 0;
            thread = new Thread(this);
            thread.start();
            return true;
        }
        return false;
    }

    public final void run() {
        // The loop only sleeps in 5-second steps until close clears the volatile thread field;
        // interrupts are swallowed and the loop continues.
        while (thread != null) {
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * @brief アクティブ接続数を取得する
     * @return アクティブコネクション数
     */
    public synchronized int getActiveConnections() {
        int active = 0;
        for (int i = 0; i < poolingList.size(); i++) {
            net.jp.peace.db.Connection conn = poolingList.get(i);
            if (conn.isUsed()) {
                active++;
            }
        }
        return active;
    }

    /**
     * @brief コネクションを取得する
     * @return コネクション
     * @throws java.sql.SQLException
     */
    public java.sql.Connection getConnection() throws java.sql.SQLException {
        // Each call opens a new, unpooled physical connection; getNoActiveConnectionNumber also
        // uses it to grow the pool.
        return DriverManager.getConnection(Url, User, Password);
    }

    /**
     * @brief コネクションプールからコネクション取得
     * @return コネクション
     * @throws java.sql.SQLException
     */
    public final java.sql.Connection getPoolConnection()
        throws java.sql.SQLException {
        return new ConnectionSafe(getPoolPeaceConnection());
    }

    /**
     * @brief コネクションプールからコネクション取得
     * @return コネクション
     * @throws java.sql.SQLException
     */
    protected synchronized final net.jp.peace.db.Connection getPoolPeaceConnection() throws java.sql.SQLException {

        verbose(new StringBuilder().append("アクティブコネクション数[").append(getActiveConnections()).append("]").toString());

        net.jp.peace.db.Connection conn = null;
        // The fast path runs only when nobody is waiting, so a newcomer cannot grab a freed
        // connection ahead of threads already queued.
        if (WaitCount == 0) {
            // 待ちが居ない時
            int index = getNoActiveConnectionNumber();
            if (index != -1) {
                conn = poolingList.get(index);
                conn.setUsed(true);
                return conn;
            }
        }

        try {
            // 待ちが居た時
            System.out.println(new StringBuilder().append("コネクション待ち人数[").append(WaitCount).append("]").toString());
            WaitCount++;
            // wait releases the monitor so free can run; it returns after free calls notify or
            // close calls notifyAll.
            wait(); // WAIT
            WaitCount--;
        } catch (InterruptedException ex) {
            // Timeout
            WaitCount--;
            // An interrupt while waiting becomes an SQLException. The counter is decremented first
            // so that later callers are not forced onto the wait path.
            throw new SQLException("Waiting TimeOut");
        }

        int index = getNoActiveConnectionNumber();
        if (index != -1) {
            conn = poolingList.get(index);
            conn.setUsed(true);
            return conn;
        }

        // If no entry is usable after waking, the method calls itself, which repeats the checks
        // and may wait again.
        return getPoolPeaceConnection();
    }

    /**
     * @brief 使用されていないコネクション番号を取得する
     * @return 使用されていない番号の配列インデックス、取得出来ない場合-1を返す
     * @throws java.sql.SQLException
     */
    private int getNoActiveConnectionNumber() throws java.sql.SQLException {
        // Entries that are null or have no underlying connection are removed, and i is decremented
        // so that the element shifted into slot i is not skipped.
        for (int i = 0; i < poolingList.size(); i++) {
            Connection conn = poolingList.get(i);
            if (conn == null || conn.getConnection() == null) {
                System.out.println("なんか削除されたよ！！！！");
                poolingList.remove(i);
                i--;
                continue;
            }
            if (!conn.isUsed()) {
                return i;
            }
        }
        // プールの最大値に達していない場合は新規に接続する
        if (PoolMaxSize > poolingList.size()) {
            net.jp.peace.db.Connection conn = new net.jp.peace.db.Connection(getConnection(), this);

            poolingList.add(conn);
            return poolingList.indexOf(conn);
        }
        return -1;
    }

    /**
     * @brief コネクションを返す
     * @param Connection コネクション
     * @return 成功:true 失敗:false
     */
    protected synchronized boolean free(net.jp.peace.db.Connection Connection) {
        // An entry that is not in the pool returns false without waking anyone. The log shows a
        // 1-based position.
        int FreeNum = poolingList.indexOf(Connection);

        verbose(new StringBuilder().append("free:").append(FreeNum + 1).append("番目が戻ってきました").toString());
        if (FreeNum == -1) {
            return false;
        }
        Connection.setUsed(false);
        try {
            // notify wakes a single waiter, matching the single connection just freed.
            notify(); // NOTIFY
        } catch (java.lang.IllegalMonitorStateException e) {
        }
        return true;
    }

    /**
     * @brief コネクションプール全てのコネクションを閉じる
     * @exception java.sql.SQLException
     */
    public synchronized void close() throws java.sql.SQLException {
        // Waiters are woken first but cannot proceed until close releases the monitor, by which
        // time the list has been cleared.
        notifyAll();
        for (int i = 0; i < poolingList.size(); i++) {
            poolingList.get(i).getConnection().close();
            verbose(new StringBuilder().append("Connection Number[")
                .append(i + 1)
                .append("]")
                .append(" java.sql.Connection.close()")
                .toString());
        }
        poolingList.clear();
        // Clearing thread ends the run loop and lets start create a new thread.
        thread = null;
    }

    /**
     * Same effect as close.
     */
    public void stop() throws java.sql.SQLException {
        this.close();
    }

    /**
     * Callers build the message even when DEBUG is false; it is printed only when DEBUG is true.
     */
    protected void verbose(String out) {
        if (DEBUG) {
            System.out.println(out);
        }
    }
}
