package net.jp.peace.db;

/**
 * @brief コネクションプールが管理する接続
 */
public class Connection {
    /** 物理コネクション */
    private final java.sql.Connection connection;
    /** この接続を作ったプール */
    final ConnectionPool pool;
    /** 使用中フラグ */
    private boolean used = false;

    /**
     * @brief コンストラクタ
     * @param connection 物理コネクション
     * @param pool この接続を作ったプール
     */
    public Connection(java.sql.Connection connection, ConnectionPool pool) {
        this.connection = connection;
        this.pool = pool;
    }

    /**
     * @brief 物理コネクションを取得する
     * @return 物理コネクション
     */
    public java.sql.Connection getConnection() {
        return connection;
    }

    /**
     * @brief 使用中かどうかを取得する
     * @return 使用中:true 未使用:false
     */
    public boolean isUsed() {
        return used;
    }

    /**
     * @brief 使用中フラグを設定する
     * @param used 使用中:true 未使用:false
     */
    public void setUsed(boolean used) {
        this.used = used;
    }
}
