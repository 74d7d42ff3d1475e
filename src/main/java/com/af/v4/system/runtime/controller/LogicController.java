/*
 * Runs named logic blocks over HTTP. The path variable names the logic, and the request body and
 * query parameters are merged into one JSON string. A synchronous call goes through runMain, which
 * can serve and store results in Redis, with a lock so that concurrent requests for the same key
 * run the logic once. An asynchronous call returns at once and only logs the outcome.
 * buildResponse turns each result into an R envelope, applies custom response headers and maps
 * status/data/msg results, while callback APIs get the bare result. The openapi endpoints carry
 * the @OpenApi marker and delegate to the same methods.
 */
package com.af.v4.system.runtime.controller;

import com.af.v4.system.common.core.domain.R;
import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.core.utils.StringUtils;
import com.af.v4.system.common.log.annotation.Log;
import com.af.v4.system.common.log.enums.BusinessType;
import com.af.v4.system.common.logic.service.LogicService;
import com.af.v4.system.common.plugins.core.ConvertTools;
import com.af.v4.system.common.redis.RedisService;
import com.af.v4.system.common.resource.constant.CacheKey;
import com.af.v4.system.common.resource.mapper.LogicMapper;
import com.af.v4.system.runtime.annotation.OpenApi;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 接口配置
 */
@RestController
@RequestMapping("/logic")
public class LogicController {
    private static final Logger LOGGER = LoggerFactory.getLogger(LogicController.class);
    /**
     * 当响应结果包含该内容时，将其中的信息赋值给响应头，使用场景为自定义响应头
     */
    private static final String RESPONSE_HEADER = "header";
    /**
     * 自定义响应头模式下，响应内容在此处
     */
    private static final String RESPONSE_CONTENT = "content";
    /**
     * 当结果集为单个值时，包装为value
     */
    private static final String RESPONSE_VALUE = "value";
    private final LogicService logicService;
    private final LogicMapper logicMapper;
    private final RedisService redisService;

    public LogicController(LogicService logicService, LogicMapper logicMapper, RedisService redisService) {
        this.logicService = logicService;
        this.logicMapper = logicMapper;
        this.redisService = redisService;
    }

    /**
     * 代理接口调用（GET，POST，DELETE，PUT共用）
     * 在API包装过程中，PATH和Params是共存的
     * 如果body与params存在同名参数，以body为准
     *
     * @param logicName 逻辑块名
     * @param values    请求值
     * @param response  web 响应流
     * @param request   web 请求流
     * @return 响应信息
     */
    @Log(title = "调用Logic", businessType = BusinessType.LOGIC)
    @RequestMapping(value = "{logicName}", produces = "application/json")
    public Object run(@PathVariable("logicName") String logicName, @RequestBody(required = false) String values,
                      HttpServletResponse response, HttpServletRequest request) {
        String params = getRequestParams(values, request);
        return runMain(logicName, params, request, response);
    }

    @Log(title = "异步调用Logic", businessType = BusinessType.LOGIC)
    @RequestMapping(value = "/async/{logicName}", produces = "application/json")
    public Object runAsync(@PathVariable("logicName") String logicName, @RequestBody(required = false) String values,
                           HttpServletRequest request) {
        String params = getRequestParams(values, request);
        // The response is "ok" as soon as the task is submitted; the outcome is only logged, never
        // returned to the caller.
        logicService.runAsync(logicName, params).whenComplete((o, e) -> {
            if (o != null) {
                LOGGER.info("异步调用结果：{}", o);
            }
            if (e != null) {
                LOGGER.error("异步调用失败：{}", logicName, e);
            }
        });
        return R.ok("ok");
    }

    @Log(title = "无token调用Logic", businessType = BusinessType.LOGIC)
    @RequestMapping(value = "/openapi/{logicName}", produces = "application/json")
    @OpenApi
    public Object runByNoToken(@PathVariable("logicName") String logicName, @RequestBody(required = false) String values,
                               HttpServletResponse response, HttpServletRequest request) {
        // This is a direct call on the same instance, so the openapi path takes the same parameter
        // merging and caching route as the token path.
        return run(logicName, values, response, request);
    }

    @Log(title = "无token异步调用Logic", businessType = BusinessType.LOGIC)
    @RequestMapping(value = "/openapi/async/{logicName}", produces = "application/json")
    @OpenApi
    public Object runAsyncByNoToken(@PathVariable("logicName") String logicName,
                                    @RequestBody(required = false) String values,
                                    HttpServletRequest request) {
        return runAsync(logicName, values, request);
    }

    /**
     * 获取请求参数（GET，POST共用）
     *
     * @param values  请求参数，JSON字符串
     * @param request web 请求流
     * @return 请求参数String
     */
    private String getRequestParams(String values, HttpServletRequest request) {
        // A missing or empty body becomes "{}", so it takes the JSON-object branch below.
        if (StringUtils.isEmpty(values)) {
            values = new JSONObject().toString();
        }
        JSONObject paramsJson;
        // Only a body that starts and ends with braces is parsed as JSON. Any other body, such as
        // "a=1", becomes {"str":"a=1","header":{...all request headers...}} so the logic can still
        // read the raw text.
        if (values.startsWith("{") && values.endsWith("}")) {
            paramsJson = new JSONObject(values);
        } else {
            paramsJson = new JSONObject();
            paramsJson.put("str", values);
            Enumeration<String> headerNames = request.getHeaderNames();
            if (headerNames != null) {
                JSONObject header = new JSONObject();
                while (headerNames.hasMoreElements()) {
                    String headerName = headerNames.nextElement();
                    header.put(headerName, request.getHeader(headerName));
                }
                paramsJson.put(RESPONSE_HEADER, header);
            }
        }
        Map<String, String[]> parameterMap = request.getParameterMap();
        parameterMap.forEach((key, value) -> {
            // Query parameters only fill keys the body lacks, and only the first value of a
            // repeated parameter is kept; ?id=5&id=6 with body {"id":1} keeps id 1.
            if (value.length > 0 && !paramsJson.has(key)) {
                paramsJson.put(key, value[0]);
            }
        });
        return paramsJson.toString();
    }

    private Object runMain(String logicName, String values,
                           HttpServletRequest request, HttpServletResponse response) {
        String requestId = request.getHeader("X-Request-ID");
        if (requestId != null) {
            LOGGER.info("请求唯一标识：{}", requestId);
        }
        LogicMapper.LogicResource resource = logicMapper.getResource(logicName);
        boolean isEnableCache = resource.isCache();// 是否启用缓存
        if (!isEnableCache) {
            Object runResult = logicService.run(logicName, values);
            return buildResponse(logicName, runResult, response);
        }
        String cacheKeyValue = resource.getCacheKey();
        // A cache key can only be built from a JSON object, so any other params run the logic with
        // no caching.
        if (!values.startsWith("{")) {
            LOGGER.warn("Logic[{}]的请求参数不满足获取自定义缓存Key，已跳过获取缓存", logicName);
            Object runResult = logicService.run(logicName, values);
            return buildResponse(logicName, runResult, response);
        }
        JSONObject params = new JSONObject(values);
        String paramsStr;
        // The cache key part is the value of the configured parameter if the request has it.
        // Otherwise it is Base64 of the params sorted by key, so {"b":2,"a":1} and {"a":1,"b":2}
        // both encode "{a=1, b=2}" and share one entry.
        if (Optional.ofNullable(cacheKeyValue).isPresent() && params.has(cacheKeyValue)) {
            paramsStr = params.get(cacheKeyValue).toString();
        } else {
            paramsStr = ConvertTools.base64Encode(new TreeMap<>(params.toMap()).toString().getBytes(StandardCharsets.UTF_8));
        }
        String cacheKey = CacheKey.getLogicDataCacheKey(logicName, paramsStr);
        // This first check takes no lock, so a cache hit costs a single Redis read.
        Object cacheResult = redisService.get(cacheKey); // 获取缓存数据
        if (cacheResult != null) {// 命中缓存
            LOGGER.info("Logic[{}]命中缓存，参数：{}", logicName, values);
            return buildResponse(logicName, cacheResult, response);
        }
        // 无缓存数据，准备并发防护
        try {
            long cacheTime = resource.getTime();
            // The lock is taken on the cache key itself, so only requests with the same key wait
            // on each other; the second argument is 0 when the resource's cache time is not
            // positive and 60 otherwise.
            Object result = redisService.lock(cacheKey, cacheTime <= 0 ? 0 : 60, 300, () -> {
                // 获取锁成功，执行业务逻辑并缓存结果
                if (cacheTime <= 0) {
                    return logicService.run(logicName, values); // 不需要缓存
                }
                // A request that held the lock before this one may have stored the result while
                // this one waited, so the cache is checked again before the logic runs.
                Object newCacheResult = redisService.get(cacheKey); // 再次检查缓存
                if (newCacheResult != null) {
                    LOGGER.info("Logic[{}]命中缓存，参数：{}", logicName, values);
                    return newCacheResult;
                }
                // 缓存未命中，执行业务逻辑
                newCacheResult = logicService.run(logicName, values);
                // A null result is not cached, so the next request runs the logic again.
                if (newCacheResult != null) {
                    redisService.set(cacheKey, newCacheResult, cacheTime);
                    LOGGER.info("Logic[{}]缓存成功，存活时间：{}秒", logicName, cacheTime);
                }
                return newCacheResult;
            });
            return buildResponse(logicName, result, response);
        } catch (InterruptedException e) {
            // 获取锁失败（超时等待）
            String demoteLogicName = resource.getDemoteLogicName();
            // When waiting for the lock is interrupted, the configured fallback logic runs with
            // the same params, and its result is shaped by the original logic's resource settings.
            // Without a fallback the caller gets a 409 error.
            if (demoteLogicName != null) {
                return buildResponse(logicName, logicService.run(demoteLogicName, values), response);
            }
            throw new ServiceException("重复请求", 409);
        }
    }

    private Object buildResponse(String logicName, Object runResult, HttpServletResponse response) {
        if (runResult instanceof JSONObject object) {
            // A result that has both header and content sets each header entry as a response
            // header, and only the content is sent on.
            if (object.has(RESPONSE_HEADER) && object.has(RESPONSE_CONTENT)) {
                JSONObject paramHeader = object.getJSONObject(RESPONSE_HEADER);
                for (String key : paramHeader.keySet()) {
                    response.setHeader(key, String.valueOf(paramHeader.get(key)));
                }
                runResult = object.get(RESPONSE_CONTENT);
            }
        }
        LogicMapper.LogicResource resource = logicMapper.getResource(logicName);
        Object result;
        if (runResult instanceof JSONObject) {
            result = ((JSONObject) runResult).toMap();
        } else if (runResult instanceof JSONArray) {
            result = ((JSONArray) runResult).toList();
        } else if (runResult instanceof Map<?, ?> || runResult instanceof Collection<?>) {
            result = runResult;
        } else if (runResult == null) {
            result = null;
        } else {
            // Scalar results are wrapped unless the logic is a callback API; a result of 5 becomes
            // R.ok({"value":5}).
            if (!resource.isCallbackApi()) {
                Map<String, Object> map = new HashMap<>(1);
                map.put(RESPONSE_VALUE, runResult);
                result = map;
            } else {
                result = runResult;
            }
        }
        // Callback APIs get the plain result with no R envelope, so the status mapping below does
        // not apply to them.
        if (resource.isCallbackApi()) {
            return result;
        }
        // A map with status "200" and data returns R.ok(data), and any other status with msg
        // returns R.fail(status, msg); for example {"status":500,"msg":"x"} gives
        // R.fail("500","x"). A map that matches neither case is returned whole inside R.ok.
        if (result instanceof Map<?, ?> map && map.containsKey("status")) {
            String status = map.get("status").toString();
            if (status.equals("200") && map.containsKey("data")) {
                return R.ok(map.get("data"));
            } else if (!status.equals("200") && map.containsKey("msg")) {
                return R.fail(status, (String) map.get("msg"));
            }
        }
        return R.ok(result);
    }
}
