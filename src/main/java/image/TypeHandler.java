package image;

import android.database.Cursor;

import com.alibaba.bee.SQLiteStatement;

/**
 * 处理查询返回内容和SQL绑定
 */
public interface TypeHandler {

    /**
     * 取得类型值
     */
    ColumnType getType();

    /**
     * 从 Cursor 取值.
     */
    Object readValue(Cursor cursor, int columnPos);

    /**
     * 将SQL参数和值绑定在一起.
     */
    void bindValue(SQLiteStatement stmt, int index, Object arg);

}
