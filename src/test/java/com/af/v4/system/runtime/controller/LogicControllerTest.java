/*
 * Spring Boot tests that call logic endpoints through MockMvc and check how requests reach a logic
 * and how its result becomes the answer. They cover the merging of body, query and header input,
 * result shapes, and caching by parameters or by cache key. They also cover behaviour when the
 * logic's Redis lock is already held, and asynchronous runs that report completion through a
 * system property.
 */
package com.af.v4.system.runtime.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.redis.RedisService;
import com.af.v4.system.common.resource.constant.CacheKey;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import com.jayway.jsonpath.JsonPath;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.RequestBuilder;

@SpringBootTest
@AutoConfigureMockMvc
class LogicControllerTest {
    @Autowired
    private MockMvc mvc;
    @Autowired
    private RedisService redisService;

    @Test
    void passesBodyQueryAndTextToLogic() throws Exception {
        // The JSON body and the query parameter are expected to be merged into one argument
        // object.
        mvc.perform(post("/logic/echo").content("{\"name\":\"a\"}").param("page", "2"))
                .andExpect(jsonPath("$.code").value(200))
                .andExpect(jsonPath("$.data.name").value("a"))
                .andExpect(jsonPath("$.data.page").value("2"));
        mvc.perform(get("/logic/echo").param("name", "b")).andExpect(jsonPath("$.data.name").value("b"));
        // On the openapi route, a non-JSON body reaches the logic as str, and request headers
        // arrive under header.
        mvc.perform(post("/logic/openapi/echo").content("hello").header("X-Test", "t"))
                .andExpect(jsonPath("$.data.str").value("hello"))
                .andExpect(jsonPath("$.data.header.X-Test").value("t"));
    }

    @Test
    void shapesAnswerFromResult() throws Exception {
        // Each mode makes the logic return a different shape: header sets a response header, fail
        // gives code 1 with msg bad, and plain wraps text under value.
        mvc.perform(get("/logic/result").param("mode", "header"))
                .andExpect(header().string("X-Logic", "yes"))
                .andExpect(jsonPath("$.data.done").value(true));
        mvc.perform(get("/logic/result").param("mode", "ok")).andExpect(jsonPath("$.data").value("fine"));
        mvc.perform(get("/logic/result").param("mode", "fail"))
                .andExpect(jsonPath("$.code").value(1))
                .andExpect(jsonPath("$.msg").value("bad"));
        mvc.perform(get("/logic/result").param("mode", "plain")).andExpect(jsonPath("$.data.value").value("text"));
        // The callback logic's answer is expected as raw text, not wrapped in the JSON envelope.
        mvc.perform(get("/logic/callback").param("name", "x")).andExpect(content().string("plain:x"));
    }

    @Test
    void answersCachedResultForSameParamsOrCacheKey() throws Exception {
        // A random nonce keeps cached entries from earlier runs from matching.
        String nonce = UUID.randomUUID().toString();
        Object first = time(get("/logic/cached").param("n", nonce));
        // An equal t means the second call got the cached answer; a different parameter string
        // misses the cache.
        assertThat(time(get("/logic/cached").param("n", nonce))).isEqualTo(first);
        assertThat(time(get("/logic/cached").param("n", nonce + "x"))).isNotEqualTo(first);
        Object byId = time(get("/logic/cachedById").param("id", nonce).param("other", "1"));
        // Only id is expected to form the cache key here, so changing other still hits the cache.
        assertThat(time(get("/logic/cachedById").param("id", nonce).param("other", "2"))).isEqualTo(byId);
    }

    @Test
    void answersDemoteOrConflictWhenLockIsHeld() throws Exception {
        String id = UUID.randomUUID().toString();
        // While the lock is held, busy answers through its demote logic, while busyNoDemote fails
        // with a ServiceException carrying 409.
        Object demoted = whileLocked("busy", id);
        assertThat(((MvcResult) demoted).getResponse().getContentAsString()).contains("demoted");
        Object refused = whileLocked("busyNoDemote", id);
        assertThat((Exception) refused).rootCause().isInstanceOf(ServiceException.class).hasMessage("重复请求");
        // getCause is cast straight to ServiceException, so it must be the direct cause, not just
        // the root.
        assertThat(((ServiceException) ((Exception) refused).getCause()).getCode()).isEqualTo(409);
    }

    @Test
    void runsLogicAsynchronously() throws Exception {
        for (String route : new String[]{"/logic/async/async", "/logic/openapi/async/async"}) {
            String key = "async-" + UUID.randomUUID();
            mvc.perform(post(route).content("{\"key\":\"" + key + "\"}")).andExpect(jsonPath("$.data").value("ok"));
            // Polls up to 50 times at 100 ms, about five seconds, for the logic to set the
            // property.
            for (int i = 0; i < 50 && System.getProperty(key) == null; i++) {
                Thread.sleep(100);
            }
            assertThat(System.getProperty(key)).isEqualTo("done");
        }
    }

    private Object time(RequestBuilder request) throws Exception {
        // Returns the value at $.data.t of the answer body, which the cache tests compare.
        return JsonPath.read(mvc.perform(request).andReturn().getResponse().getContentAsString(), "$.data.t");
    }

    /**
     * Calls the logic from another thread while this thread holds its lock, and returns the result
     * or the exception.
     */
    private Object whileLocked(String logicName, String id) throws InterruptedException {
        // Holds the lock on the cache key the logic is expected to lock, waiting 0 seconds with a
        // 30-second lease. The request runs on another thread because a Redisson lock is reentrant
        // for its owning thread, and join keeps the lock held until that request returns.
        return redisService.lock(CacheKey.getLogicDataCacheKey(logicName, id), 0, 30,
                () -> CompletableFuture.supplyAsync(() -> {
                    try {
                        return mvc.perform(get("/logic/" + logicName).param("id", id)).andReturn();
                    } catch (Exception e) {
                        // The exception is returned rather than thrown so the caller can inspect
                        // its causes.
                        return e;
                    }
                }).join());
    }
}
