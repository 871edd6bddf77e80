/*
 * Connects to PostgreSQL through a ConnectionPool of size two, borrows two connections and has
 * each print its server backend process id. It then returns both and prints the pool's active
 * count before and after. Arguments are host, port, database, user and password, each falling back
 * to a default when absent.
 */
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import net.jp.peace.db.ConnectionPool;

/**
 * @brief ConnectionPoolの使用例（PostgreSQL）
 * 引数: ホスト名 ポート番号 データベース名 ユーザ名 パスワード（省略時はREADMEの設定）
 */
public class PgExample {
    public static void main(String[] args) throws Exception {
        String host = args.length > 0 ? args[0] : "localhost";
        // A non-numeric port makes parseInt throw before any pool is built.
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 5432;
        String database = args.length > 2 ? args[2] : "peace";
        String user = args.length > 3 ? args[3] : "peace";
        String password = args.length > 4 ? args[4] : "peace";

        ConnectionPool pool = new ConnectionPool("org.postgresql.Driver",
            ConnectionPool.createUrlPgSQL(host, port, database), user, password, 2);
        try {
            java.sql.Connection[] conns = { pool.getPoolConnection(), pool.getPoolConnection() };
            for (int i = 0; i < conns.length; i++) {
                // The parameter label is joined to pg_backend_pid(), so two different pids show
                // two separate server sessions.
                PreparedStatement st = conns[i].prepareStatement("SELECT ? || pg_backend_pid()");
                st.setString(1, new StringBuilder().append("connection ").append(i + 1).append(": backend pid ").toString());
                ResultSet rs = st.executeQuery();
                rs.next();
                System.out.println(rs.getString(1));
            }
            System.out.println(new StringBuilder().append("active before close: ").append(pool.getActiveConnections()));
            for (java.sql.Connection conn : conns) {
                // Closing a borrowed connection hands it back to the pool, so the second count is
                // expected to be lower.
                conn.close();
            }
            System.out.println(new StringBuilder().append("active after close: ").append(pool.getActiveConnections()));
        } finally {
            // Stopping in finally releases the pool's connections even when a query throws.
            pool.stop();
        }
    }
}
