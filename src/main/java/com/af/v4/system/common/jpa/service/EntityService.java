/*
 * Saves a JSON row into a named table through JDBC, choosing UPDATE or INSERT by whether a row
 * with the row's id already exists.
 */
package com.af.v4.system.common.jpa.service;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * 实体服务
 */
@Service
public class EntityService {
    private static final String ID = "id";

    private final JdbcTemplate jdbcTemplate;

    public EntityService(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * 只保存给出的列：带有表中已存在的 id 时更新该行，否则插入
     *
     * @param tableName 表名
     * @param row       列名 -> 值
     */
    public void partialSave(String tableName, JSONObject row) {
        // Copying into one LinkedHashMap keeps the column list and the values array in the same
        // order.
        Map<String, Object> values = new LinkedHashMap<>(row.toMap());
        Object id = values.get(ID);
        // A row without an id skips the lookup and is always inserted.
        boolean exists = id != null && jdbcTemplate.queryForObject(
                "SELECT COUNT(*) FROM " + tableName + " WHERE " + ID + " = ?", Integer.class, id) > 0;
        String sql;
        if (exists) {
            // The id is removed and then put back so that it becomes the last parameter, matching
            // WHERE id = ?; for example, {id=7, f_age=21} gives UPDATE t SET f_age = ? WHERE id =
            // ? with [21, 7].
            values.remove(ID);
            sql = "UPDATE " + tableName + " SET " + String.join(" = ?, ", values.keySet()) + " = ? WHERE " + ID + " = ?";
            values.put(ID, id);
        } else {
            sql = "INSERT INTO " + tableName + " (" + String.join(", ", values.keySet()) + ") VALUES ("
                    + String.join(", ", Collections.nCopies(values.size(), "?")) + ")";
        }
        jdbcTemplate.update(sql, values.values().toArray());
    }
}
