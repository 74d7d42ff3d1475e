/*
 * Looks up a logic by name in the LogicMapper registry, runs its source as a Program with the
 * parameters as a map, and turns map and list results into JSON types. A failed run is logged and
 * rethrown as a LogicException naming the logic. runAsync does the same work off the calling
 * thread.
 */
package com.af.v4.system.common.logic.service;

import com.af.v4.system.common.core.exception.LogicException;
import com.af.v4.system.common.expression.core.Program;
import com.af.v4.system.common.resource.mapper.LogicMapper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Logic 执行服务
 */
@Service
public class LogicService {
    private static final Logger LOGGER = LoggerFactory.getLogger(LogicService.class);

    private final LogicMapper logicMapper;

    public LogicService(LogicMapper logicMapper) {
        this.logicMapper = logicMapper;
    }

    /**
     * 执行 Logic
     *
     * @param params JSON 字符串
     */
    public Object run(String logicName, String params) {
        // An invalid JSON string throws here, before any lookup.
        return run(logicName, new JSONObject(params));
    }

    /**
     * 执行 Logic：Map 结果转为 JSONObject，List 结果转为 JSONArray，其余原样返回
     */
    public Object run(String logicName, JSONObject params) {
        LogicMapper.LogicResource resource = logicMapper.getResource(logicName);
        if (resource == null) {
            // This is thrown before the try, so a missing logic is neither logged nor wrapped a
            // second time.
            throw new LogicException("Logic不存在：" + logicName, logicName, null);
        }
        Object result;
        try {
            result = new Program(resource.getSource()).run(params.toMap());
        } catch (RuntimeException e) {
            LOGGER.error("Logic[{}]执行失败", logicName, e);
            // Only runtime exceptions are caught; for example, a SpEL parse error becomes a
            // LogicException whose message starts with Logic执行失败.
            throw new LogicException("Logic执行失败：" + e.getMessage(), logicName, e);
        }
        if (result instanceof Map<?, ?> map) {
            return new JSONObject(map);
        }
        if (result instanceof List<?> list) {
            return new JSONArray(list);
        }
        return result;
    }

    /**
     * 异步执行 Logic
     */
    public CompletableFuture<Object> runAsync(String logicName, String params) {
        // Runs on the common fork-join pool; an exception completes the future exceptionally
        // instead of reaching the caller.
        return CompletableFuture.supplyAsync(() -> run(logicName, params));
    }
}
