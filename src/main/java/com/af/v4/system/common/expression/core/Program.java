/*
 * Runs a script source as a Spring Expression Language expression, with the call arguments bound
 * to the variable #data; for example, #data['a'] over {a=1} yields 1.
 */
package com.af.v4.system.common.expression.core;

import java.util.Map;

import org.springframework.expression.Expression;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;

/**
 * 脚本程序。
 * 替身（stand-in）：原有的脚本语言无法获得，此处将脚本交给 Spring 表达式语言（SpEL）执行。
 * 一个脚本即一个 SpEL 表达式，调用参数为变量 #data（Map）。
 */
public class Program {
    private static final SpelExpressionParser PARSER = new SpelExpressionParser();

    private final String source;

    public Program(String source) {
        this.source = source;
    }

    /**
     * 解析脚本，语法错误时抛出 ParseException
     */
    public Expression parse() {
        return PARSER.parseExpression(source);
    }

    /**
     * 以参数执行脚本
     */
    public Object run(Map<String, Object> data) {
        // run parses the source again on every call, so a syntax error surfaces at run time as
        // ParseException, and each call gets a fresh context.
        StandardEvaluationContext context = new StandardEvaluationContext();
        context.setVariable("data", data);
        return parse().getValue(context);
    }
}
